/*
 * Records card-gateway payments for a space, checks the gateway's reply hash, and builds localized
 * labels for licences and billing periods. saveInitialPayment stores the card details, then calls
 * cancelSubscription to invalidate the space's latest subscription if it is active, and then
 * inserts a new subscription that is already marked completed. validateHash rebuilds a SHA-256
 * digest from the configured password, the reply fields and the space's formatted billing amount
 * and currency. It throws on any mismatch, so it returns true or throws and never returns false.
 * The DAOs and the licence type service are injected through the setters before use.
 */
package jp.co.cyrera.backlog.service.impl;

import com.opensymphony.xwork.TextProvider;

import java.util.Arrays;

import jp.co.cyrera.backlog.dao.PayGateInitialDao;
import jp.co.cyrera.backlog.dao.PayGateSubscriptionDao;
import jp.co.cyrera.backlog.entity.Billing;
import jp.co.cyrera.backlog.entity.Licence;
import jp.co.cyrera.backlog.entity.LicenceType;
import jp.co.cyrera.backlog.entity.PayGateInitial;
import jp.co.cyrera.backlog.entity.PayGateSubscription;
import jp.co.cyrera.backlog.entity.Payment;
import jp.co.cyrera.backlog.entity.ServiceType;
import jp.co.cyrera.backlog.entity.Space;
import jp.co.cyrera.backlog.multilang.CurrencyContext;
import jp.co.cyrera.backlog.service.LicenceTypeService;
import jp.co.cyrera.backlog.service.PayGateService;
import jp.co.cyrera.backlog.support.paygate.PayGateParams;
import jp.co.cyrera.backlog.support.paygate.PayGateResource;
import jp.co.cyrera.backlog.util.DigestUtil;

public class PayGateServiceImpl extends AbstractPaymentService implements PayGateService {

    private PayGateInitialDao creditCardInitialDao;

    private PayGateSubscriptionDao creditCardSubscriptionDao;

    private LicenceTypeService licenceTypeService;

    public void setCreditCardInitialDao(PayGateInitialDao creditCardInitialDao) {
        this.creditCardInitialDao = creditCardInitialDao;
    }

    public void setCreditCardSubscriptionDao(
            PayGateSubscriptionDao creditCardSubscriptionDao) {
        this.creditCardSubscriptionDao = creditCardSubscriptionDao;
    }

    public void setLicenceTypeService(LicenceTypeService licenceTypeSerivice) {
        this.licenceTypeService = licenceTypeSerivice;
    }

    // //////////////////////////////////////////////////
    // public method
    // //////////////////////////////////////////////////

    @Override
    public String toLangCode(ServiceType serviceType) {
        // With no service type or no id, the region comes from isOverseas, giving "US" for
        // overseas and "JP" otherwise.
        if (serviceType == null || serviceType.getId() == null) {
            return isOverseas() ? "US" : "JP";
        }
        // China maps to "CN", Taiwan maps to "JP", and any other known service type maps to "US".
        return serviceType.isChina() ? "CN"
                : serviceType.isTaiwan() ? "JP" : "US";
    }

    /**
     * Resolves the licence's type id against the service type and keys the label by the resolved
     * type's id, so a resolved id of 3 reads the text "lbl.licenceType.3".
     */
    String getLicenceName(Licence licence, ServiceType serviceType,
            TextProvider textProvider) {
        Integer licenceTypeId = licence.getLicenceTypeId();
        LicenceType licenceType = licenceTypeService.getLicenceType(
                licenceTypeId, serviceType);
        return textProvider.getText("lbl.licenceType." + licenceType.getId());
    }

    /**
     * A one-month payment uses the singular label, and any other count uses the plural label with
     * the count as its only argument, for example 6 months passes ["6"].
     */
    String getPeriodLabel(Payment recurringPayment, TextProvider textProvider) {
        if (recurringPayment.getMonth() == 1) {
            return textProvider.getText("lbl.paygate.billing.period.month");
        } else {
            return textProvider.getText("lbl.paygate.billing.period.months",
                Arrays.asList(String.valueOf(recurringPayment.getMonth())));
        }
    }

    @Override
    public PayGateSubscription saveInitialPayment(Space space,
            PayGateParams params) {
        // The card record is inserted first because the subscription built below copies its id,
        // and it also keeps a reference to the record.
        PayGateInitial initial = new PayGateInitial();
        initial.setGoodsName(params.getGoodsName());
        initial.setCardNumber(params.getCardNumber());
        initial.setExpiryDate(params.getExpiryDate());
        initial.setProfileId(params.getProfileId());
        initial.setSpaceId(space.getId());
        creditCardInitialDao.insert(initial);

        // 一つのスペースに対し有効な請求が重複しないように
        cancelSubscription(space);

        PayGateSubscription subscription = new PayGateSubscription();
        subscription.setPayGateInitialId(initial.getId());
        subscription.setPayGateInitial(initial);
        subscription.setTransactionId(params.getTransactionId());
        // The new subscription is stored as COMPLETED, not ACTIVE.
        subscription.setStatus(PayGateSubscription.Status.COMPLETED.get());
        creditCardSubscriptionDao.insert(subscription);
        return subscription;
    }

    @Override
    public PayGateInitial getLatestCreditCardInitial(Space space) {
        return creditCardInitialDao.getLatestCreditCardInitial(space);
    }

    @Override
    public PayGateSubscription getLatestCreditCardSubscription(Space space) {
        return creditCardSubscriptionDao.getLatestSubscription(space);
    }

    @Override
    public boolean validateHash(Space space, Billing billing,
            PayGateParams params) throws HashValidationException {
        // The digest source is password + reply code + transaction id + serial number + amount +
        // currency code, in that order, and the gateway must concatenate its fields the same way.
        CurrencyContext currencyContext = createCurrencyContext(space);
        String password = PayGateResource.getPassword();
        String tranCode = params.getReplyCode();
        String tranId = params.getTransactionId();
        String mbSerialNo = "";
        // The amount is formatted by the space's currency context, so the string must match the
        // gateway's own amount text exactly for the hashes to agree.
        String orgAmt = currencyContext.toPriceString(billing.getAmount());
        String currency = space.getServiceType().getCurrencyCode();
        String recvHash = params.getHashResult();

        String calcHash = password + tranCode + tranId + mbSerialNo + orgAmt
                + currency;
        String hashStr = DigestUtil.stringToSHA256Digest(calcHash);

        // A null or differing received hash fails this test, and both hashes and their source
        // fields except the password are logged before throwing.
        if (!hashStr.equals(recvHash)) {
            log.error("Fail payment : Hash[clientHash:" + recvHash +
                ", serverHash:" + hashStr + "]" +
                " serverHash source[" +
                "replyCode:" + tranCode +
                ", tid:" + tranId +
                ", orgAmt:" + orgAmt +
                ", currency:" + currency + "]");
            throw new HashValidationException();
        }
        return true;
    }

    @Override
    public void cancelSubscription(Space space) {
        // Only the most recent subscription is examined, and it is switched to INVALIDATE only
        // when it is active; otherwise nothing is written.
        PayGateSubscription subscription = creditCardSubscriptionDao.getLatestSubscription(space);
        if (subscription != null && PayGateSubscription.Status.ACTIVE.equals(subscription.getStatus())) {
            subscription.setStatus(PayGateSubscription.Status.INVALIDATE.get());
            creditCardSubscriptionDao.update(subscription);
        }
    }
}
