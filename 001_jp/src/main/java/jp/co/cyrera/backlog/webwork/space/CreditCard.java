/*
 * Drives the credit-card payment screens for a space licence through the PayGate gateway. input
 * and confirm first check that the user may edit the space. input fills a missing payment on the
 * licence. confirm maps the submitted changeType to a Paypal.ChangeType and runs a prepare task
 * that returns billing and goods info. The card fields are bound from request parameters.
 * getNextBilling, getGoodsNameForBacklog and getGoodsInfoForPaygate read the billing info that
 * confirm stores, so they need confirm to have run first in the same action.
 */
package jp.co.cyrera.backlog.webwork.space;

import jp.co.cyrera.backlog.entity.Billing;
import jp.co.cyrera.backlog.service.BillingService;
import jp.co.cyrera.backlog.service.LicenceCalculateService;
import jp.co.cyrera.backlog.service.LicenceTypeService;
import jp.co.cyrera.backlog.service.PayGateService;
import jp.co.cyrera.backlog.support.paygate.PayGateResource;
import jp.co.cyrera.backlog.webwork.annotations.RequestParam;

/**
 * This action is handed to PayGatePrepareTaskFactory.prepareTask as its PayGatePrepareTaskAware
 * argument. The overridden service getters below expose the services the task can reach.
 */
public class CreditCard extends AbstractLicenceAction implements PayGatePrepareTaskAware {
    private final static long serialVersionUID = 7965720348431280394L;

    private PayGateService payGateService;
    protected BillingService billingService;

    /**
     * Set only by confirm() and null until then; the goods and billing getters dereference it
     * directly.
     */
    private PayGatePrepareTaskFactory.PayGateBillingInfo paygateBillingInfo;

    // 入力パラメータ
    private String cardName;
    private String cardNumber1;
    private String cardNumber2;
    private String cardNumber3;
    private String cardNumber4;
    private String expiryMonth;
    private String expiryYear;
    private String cvv;
    private String cardType;

    /**
     * Numeric code that confirm() maps with Paypal.ChangeType.get; a code with no match yields
     * null and confirm() returns "redirect".
     */
    private int changeType;

    public CreditCard() {
    }

    public void setPayGateService( PayGateService payGateService) {
        this.payGateService = payGateService;
    }

    @Override
    public BillingService getBillingService() {
        return billingService;
    }

    public void setBillingService(BillingService billingService) {
        this.billingService = billingService;
    }

    @Override
    public LicenceCalculateService getLicenceCalculateService() {
        return licenceCalculateService;
    }

    @Override
    public LicenceTypeService getLicenceTypeService() {
        return licenceTypeService;
    }

    public Billing getNextBilling() {
        return paygateBillingInfo.billing;
    }

    public String getCardName() {
        return cardName;
    }

    @RequestParam
    public void setCardName(String cardName) {
        this.cardName = cardName;
    }

    /**
     * Joins the four input parts in order; Java string concatenation turns a null part into the
     * text "null".
     */
    public String getCardNumber() {
        return cardNumber1 + cardNumber2 + cardNumber3 + cardNumber4;
    }

    public String getCardNumber1() {
        return cardNumber1;
    }

    @RequestParam
    public void setCardNumber1(String cardNumber1) {
        this.cardNumber1 = cardNumber1;
    }

    public String getCardNumber2() {
        return cardNumber2;
    }

    @RequestParam
    public void setCardNumber2(String cardNumber2) {
        this.cardNumber2 = cardNumber2;
    }

    public String getCardNumber3() {
        return cardNumber3;
    }

    @RequestParam
    public void setCardNumber3(String cardNumber3) {
        this.cardNumber3 = cardNumber3;
    }

    public String getCardNumber4() {
        return cardNumber4;
    }

    @RequestParam
    public void setCardNumber4(String cardNumber4) {
        this.cardNumber4 = cardNumber4;
    }

    public String getExpiryMonth() {
        return expiryMonth;
    }

    @RequestParam
    public void setExpiryMonth(String expiryMonth) {
        this.expiryMonth = expiryMonth;
    }

    public String getExpiryYear() {
        return expiryYear;
    }

    @RequestParam
    public void setExpiryYear(String expiryYear) {
        this.expiryYear = expiryYear;
    }

    public String getCvv() {
        return cvv;
    }

    @RequestParam
    public void setCvv(String cvv) {
        this.cvv = cvv;
    }

    public String getCardType() {
        return cardType;
    }

    @RequestParam
    public void setCardType(String cardType) {
        this.cardType = cardType;
    }

    public int getChangeType() {
        return changeType;
    }

    @RequestParam
    public void setChangeType(int changeType) {
        this.changeType = changeType;
    }

    public String getPayGateMerchantId() {
        return PayGateResource.getMerchantId();
    }

    public String getLanguageForPaygate() {
        // The gateway language code is derived from the current space's service type by
        // payGateService.toLangCode.
        return payGateService.toLangCode(getCurrentSpace().getServiceType());
    }
    
    public String getGoodsNameForBacklog() {
        PayGatePrepareTaskFactory.PayGateGoodsInfo info = paygateBillingInfo.recurring;
        // Plan description P and period description M give the label "P (M)", always taken from
        // the recurring goods, even for an upgrade.
        return String.format("%s (%s)", info.planDesc, info.periodDesc);
    }

    public PayGatePrepareTaskFactory.PayGateGoodsInfo getGoodsInfoForPaygate() {
        // For an upgrade the gateway gets the upgrade goods; otherwise it gets the recurring
        // goods.
        if (paygateBillingInfo.isUpgrade()) {
            return paygateBillingInfo.upgrade;
        } else {
            return paygateBillingInfo.recurring;
        }
    }

    public String formatOnlyPrice(int price) {
        return getCurrencyContext().toPriceString(price);
    }

    public String input() throws Exception {
        // Every user who fails canEditSpace gets "error.notfound". The nested check only decides
        // whether the attempt is logged, which happens when the user also fails canCreateUser.
        if (!authorizationService.canEditSpace(getLoginUser(), getCurrentSpace())) {
            if (!authorizationService.canCreateUser(getLoginUser())) {
                log.info("スペースオーナーでないユーザがクレジットカードを編集しようとしました [user.id=" + getLoginUserId() + "]");
                return "error.notfound";
            }
            return "error.notfound";
        }

        // Without a licence there is nothing to edit, so the flow redirects.
        if (licence == null) {
            return "redirect";
        }

        // A licence with no payment takes the payment of the current space's licence, so the form
        // has values to show.
        if (licence.getPayment() == null) {
            licence.setPayment(getCurrentSpace().getLicence().getPayment());
        }
        clearCurrentProject();
        return "success";
    }

    public String confirm() throws Exception {
        if (!authorizationService.canEditSpace(getLoginUser(), getCurrentSpace())) {
            if (!authorizationService.canCreateUser(getLoginUser())) {
                log.info("スペースオーナーでないユーザがクレジットカードを編集しようとしました [user.id=" + getLoginUserId() + "]");
                return "error.notfound";
            }
            return "error.notfound";
        }

        final Paypal.ChangeType type = Paypal.ChangeType.get(changeType);
        if (type == null || licence == null) {
            return "redirect";
        }

        // The change type selects the prepare task. Its result is kept in paygateBillingInfo for
        // the confirm view's getters.
        PayGatePrepareTaskFactory.PrepareTask prepareTask = PayGatePrepareTaskFactory.prepareTask(type, this);
        paygateBillingInfo = prepareTask.execute(licence);

        clearCurrentProject();
        return "success";
    }

    /**
     * The final step only clears the current project; no billing or gateway call happens here.
     */
    public String complete() throws Exception {
        clearCurrentProject();
        return "success";
    }
}
