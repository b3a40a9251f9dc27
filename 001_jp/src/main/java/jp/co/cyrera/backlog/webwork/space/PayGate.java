/*
 * Handles the return actions from the PayGate credit card payment for a space licence. success
 * rebuilds the billing with the same prepare task used for the payment form and validates
 * PayGate's hash against it. It then runs the matching success task and sets a redirect URL and
 * parameter string for the view. failure records a card error, and log writes a request-supplied
 * message. The action implements PayGatePrepareTaskAware, so the prepare tasks read the space,
 * user, licence and services from it.
 */
package jp.co.cyrera.backlog.webwork.space;

import com.opensymphony.webwork.ServletActionContext;

import javax.servlet.http.HttpServletRequest;

import jp.co.cyrera.backlog.entity.Billing;
import jp.co.cyrera.backlog.entity.Space;
import jp.co.cyrera.backlog.service.BillingService;
import jp.co.cyrera.backlog.service.LicenceCalculateService;
import jp.co.cyrera.backlog.service.LicenceTypeService;
import jp.co.cyrera.backlog.service.PayGateService;
import jp.co.cyrera.backlog.service.PayGateService.HashValidationException;
import jp.co.cyrera.backlog.support.paygate.PayGateParams;
import jp.co.cyrera.backlog.support.paygate.PayGateResource;
import jp.co.cyrera.backlog.util.CSRFTokenHelper;
import jp.co.cyrera.backlog.webwork.annotations.RequestParam;
import jp.co.cyrera.backlog.webwork.space.PayGatePrepareTaskFactory.PayGateGoodsInfo;
import jp.co.cyrera.backlog.webwork.space.PayGatePrepareTaskFactory.PrepareTask;
import jp.co.cyrera.backlog.webwork.space.PayGateSuccessTaskFactory.SuccessTask;
import jp.co.cyrera.backlog.webwork.space.Paypal.ParamHolder;

import org.apache.commons.lang.StringUtils;

public class PayGate extends AbstractLicenceAction implements PayGatePrepareTaskAware {

    private static final long serialVersionUID = 5389758046873183239L;
    
    protected PayGateService payGateService;
    protected BillingService billingService;
    
    protected String logMessage;
    protected PayGateParams paygateParams;
    
    /**
     * Set only by success and read by the result view after it returns SUCCESS.
     */
    private String redirectUrl;
    private String redirectParams;
    private int changeType;
    /**
     * Read by getGoodsNameForBacklog, getGoodsInfoForPaygate and getNextBilling, which dereference
     * it directly, so it must be set before those getters run.
     */
    private PayGatePrepareTaskFactory.PayGateBillingInfo paygateBillingInfo;
    
    public void setPayGateService(PayGateService payGateService) {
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

    public String getLogMessage() {
        return logMessage;
    }
    
    @RequestParam
    public void setLogMessage(String logMessage) {
        this.logMessage = logMessage;
    }
    
    public PayGateParams getPayGateParams() {
        return paygateParams;
    }

    @RequestParam
    public void setPayGateParams(PayGateParams params) {
        this.paygateParams = params;
    }
    
    public String getRedirectUrl() {
        return redirectUrl;
    }
    
    public String getRedirectParams() {
        return redirectParams;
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
        return payGateService.toLangCode(getCurrentSpace().getServiceType());
    }

    public String getGoodsNameForBacklog() {
        PayGateGoodsInfo info = this.paygateBillingInfo.recurring;
        // Joins plan and period, so planDesc "P" with periodDesc "1 month" gives "P (1 month)".
        return String.format("%s (%s)", info.planDesc, info.periodDesc);
    }
    
    public PayGateGoodsInfo getGoodsInfoForPaygate() {
        // For a plan change PayGate is shown the upgrade goods (the difference charge); otherwise
        // it is shown the recurring goods.
        if (this.paygateBillingInfo.isUpgrade()) {
            return this.paygateBillingInfo.upgrade;
        } else {
            return this.paygateBillingInfo.recurring;
        }
    }

    public String formatOnlyPrice(int price) {
        return getCurrencyContext().toPriceString(price);
    }

    public Billing getNextBilling() {
        return this.paygateBillingInfo.billing;
    }
    
    public String success() throws Exception {
        // Users who cannot edit the space get "error.notfound". The else branch returns the same
        // result and differs only by logging the attempt.
        if (!authorizationService.canEditSpace(getLoginUser(), getCurrentSpace())) {
            if (authorizationService.canCreateUser(getLoginUser())) {
                return "error.notfound";
            } else {
                log.info("スペースオーナーでないユーザがクレジットカード登録処理をしようとしました"
                        + " [user.id=" + getLoginUserId() + "]");
                return "error.notfound";
            }
        }
        
        Space space = getCurrentSpace();
        // prepareTask builds tasks only for FREE_TO_FEE, TRIAL_TO_FEE, CHANGE_PLAN and
        // CHANGE_PAYMENT, and returns null for any other type.
        Paypal.ChangeType type = Paypal.ChangeType.get(changeType);
        PrepareTask prepareTask = PayGatePrepareTaskFactory.prepareTask(type, this);
        // The billing is recomputed on the server, so the hash check compares PayGate's returned
        // parameters with amounts and dates this code derives itself.
        Billing billing = prepareTask.execute(licence).billing;
        try {
            payGateService.validateHash(space, billing, paygateParams);
        } catch (HashValidationException e) {
            log.warn("不正なハッシュキーが送られました [user.id=" + getLoginUserId() + "]");
            log.warn(paygateParams.toString());
            addActionError(getText("msg.creditcard.error"));
            return INPUT;
        }
        
        ParamHolder param = new ParamHolder(changeType, licence.getLicenceTypeId(), licence.getPayment(), getRemarks());
        HttpServletRequest request = ServletActionContext.getRequest();
        // carry the CSRF token over to the redirect target
        String tokenName = CSRFTokenHelper.getTokenName(request);
        // When the request carries no token name, no token is forwarded to the redirect.
        if (StringUtils.isNotEmpty(tokenName)) {
            String csrfToken = CSRFTokenHelper.getToken(tokenName, request);
            param.put("csrf-token.name", tokenName);
            param.put(tokenName, csrfToken);
        }
        
        SuccessTask successTask = PayGateSuccessTaskFactory.successTask(type, this);
        Integer subscriptionId = successTask.execute(param);
        // The subscription id is added to the redirect parameters only when the success task
        // returns one.
        if (subscriptionId != null) {
            param.put("paygateSubscriptionId", subscriptionId.toString());            
        }

        redirectUrl = type.successUrl;
        // Serialized only after all puts, so the CSRF token and subscription id are included in
        // the string.
        redirectParams = param.toParams();
        clearCurrentProject();
        
        log.info("クレジットカードの決済に成功しました [space.id=" + space.getId() + "]");
        
        return SUCCESS;
    }
    
    public String failure() throws Exception {
        if (!authorizationService.canEditSpace(getLoginUser(), getCurrentSpace())) {
            if (authorizationService.canCreateUser(getLoginUser())) {
                return "error.notfound";
            } else {
                log.info("スペースオーナーでないユーザがクレジットカード失敗処理をしようとしました"
                        + " [user.id=" + getLoginUserId() + "]");
                return "error.notfound";
            }
        }
        // failure still returns SUCCESS; the error reaches the page as an action error.
        addActionError(getText("msg.creditcard.error"));
        clearCurrentProject();
        log.error("クレジットカードの決済に失敗しました [space.id=" + getCurrentSpace().getId() + "]");
        return SUCCESS;
    }
    
    /**
     * Writes the request-supplied logMessage at info level, with no edit-permission check unlike
     * success and failure.
     */
    public String log() throws Exception {
        log.info(logMessage);
        return SUCCESS;
    }

}
