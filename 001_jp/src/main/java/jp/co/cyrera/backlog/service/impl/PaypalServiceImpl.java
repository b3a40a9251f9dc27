/*
 * Drives PayPal Express Checkout and recurring-payment calls for a space and stores the resulting
 * subscription profiles. startTransaction sends SetExpressCheckout and returns the token PayPal
 * issues. updateSubscription cancels the currently active recurring profile, optionally charges a
 * one-time payment with DoExpressCheckoutPayment, and then calls createSubscription.
 * createSubscription sends CreateRecurringPaymentsProfile and saves the returned profile id and
 * status. Checkout and profile requests carry the space's currency code and a notify URL under the
 * space URL; log saves each incoming IPN and mails a notice when it is flagged as an error.
 */
package jp.co.cyrera.backlog.service.impl;

import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import jp.co.cyrera.backlog.dao.PaypalIpnLogDao;
import jp.co.cyrera.backlog.dao.PaypalSubscriptionDao;
import jp.co.cyrera.backlog.dto.licence.CheckoutRequest;
import jp.co.cyrera.backlog.entity.Billing;
import jp.co.cyrera.backlog.entity.Payment;
import jp.co.cyrera.backlog.entity.PaypalIpnLog;
import jp.co.cyrera.backlog.entity.PaypalSubscription;
import jp.co.cyrera.backlog.entity.ServiceType;
import jp.co.cyrera.backlog.entity.Space;
import jp.co.cyrera.backlog.multilang.CurrencyContext;
import jp.co.cyrera.backlog.service.PaypalService;
import jp.co.cyrera.backlog.service.SendMailService;
import jp.co.cyrera.backlog.support.paypal.APIMethod;
import jp.co.cyrera.backlog.support.paypal.APIParams;
import jp.co.cyrera.backlog.support.paypal.APIRequest;
import jp.co.cyrera.backlog.support.paypal.APIResponse;
import jp.co.cyrera.backlog.support.paypal.IPNHelper;
import jp.co.cyrera.backlog.support.paypal.IPNParams;
import jp.co.cyrera.backlog.support.paypal.PaypalResource;

import org.json.JSONObject;

public class PaypalServiceImpl extends AbstractPaymentService implements
    PaypalService {

    private PaypalSubscriptionDao paypalSubscriptionDao;

    private PaypalIpnLogDao paypalIpnLogDao;

    private SendMailService sendMailService;

    public void setPaypalSubscriptionDao(PaypalSubscriptionDao dao) {
        this.paypalSubscriptionDao = dao;
    }

    public void setPaypalIpnLogDao(PaypalIpnLogDao dao) {
        this.paypalIpnLogDao = dao;
    }

    public void setSendMailService(SendMailService sendMailService) {
        this.sendMailService = sendMailService;
    }

    // //////////////////////////////////////////////////
    // Logic methods
    // //////////////////////////////////////////////////

    @Override
    public void log(Space space, IPNParams params, String remoteAddr) {
        // Each IPN is saved, including ones flagged as errors; the error flag is stored with it,
        // and the mail is sent only after the insert.
        PaypalIpnLog ipnLog = new PaypalIpnLog();
        ipnLog.setSpaceId(space.getId());
        ipnLog.setTxnType(params.getTxnType());
        ipnLog.setPayerEmail(params.get("payer_email"));
        ipnLog.setIpnTrackId(params.get("ipn_track_id"));
        ipnLog.setRecurringPaymentId(params.getRecurringPaymentId());
        // CUSTOMは別カラムに保存する
        ipnLog.setCustom(params.getCustom());
        ipnLog.setContent(params.toContent());
        ipnLog.setRemoteAddr(remoteAddr);
        ipnLog.setError(params.isError());
        paypalIpnLogDao.insert(ipnLog);

        if (params.isError()) {
            sendMailService.sendIPNNoticeMail(space, params, "IPN の受信に失敗しました。処理の内容をチェックしてください。");
        }
    }

    @Override
    public PaypalSubscription createSubscription(Space space, APIParams params,
            String billingDesciption, Billing billing) {
        // The billing frequency is the number of months of the payment, looked up from the payment
        // id in params, and the billing period is always Month.
        final APIMethod method = new APIMethod("CreateRecurringPaymentsProfile");

        // ペイパル決済回数入手
        Payment payment = Payment.valueOf(params.getPaymentId());

        APIRequest request = new APIRequest().add("TOKEN", params.getToken());

        String spaceUrl = params.getSpaceUrl();
        // PayPal posts IPN notifications to this path under the space URL, where the log method is
        // expected to receive them.
        String notifyUrl = spaceUrl + "/paypal/handle_ipn";

        // ペイパルのrecurring payment(継続支払い)処理に使用するクエリの発行
        request.add("DESC", billingDesciption).add("AUTOBILLOUTAMT",
            "NoAutoBill").add("BILLINGPERIOD", "Month").add(
            "BILLINGFREQUENCY", payment.getMonth() + "");
        // 契約スペース情報を暗号化
        request.add("PROFILEREFERENCE",
            IPNHelper.encrypt(space.getId()));

        // ペイパルのクエリに設定する『支払いプロファイルの開始日』を設定する
        Date startedOn = billing.getStartedOn();
        // The billing start date is converted to GMT before formatDate, which then pins the time
        // of day to noon.
        Date profileStart = getBacklogContext().getLocaleContext().getGmtDate(startedOn);

        CurrencyContext currencyContext = createCurrencyContext(space);
        // intValue() drops any fractional part of the billing amount before it is formatted for
        // display.
        String price = currencyContext.toDisplayPriceString(billing.getAmount().intValue());

        request.add("PROFILESTARTDATE", formatDate(profileStart));
        request.add("AMT", price)
                .add("NOTIFYURL", notifyUrl)
                .add("CURRENCYCODE", currencyContext.getCurrencyCode());

        // Account and address fields come from PaypalResource properties, not from the space or
        // the payer.
        request.add("ACCT", PaypalResource.prop("Acct"))
                .add("STREET", PaypalResource.prop("Street"))
                .add("CITY", PaypalResource.prop("City"))
                .add("STATE", PaypalResource.prop("State"))
                .add("COUNTRYCODE", PaypalResource.prop("CountryCode"))
                .add("ZIP", PaypalResource.prop("Zip"));

        log.info("PayPal決済リクエスト [space.id=" + space.getId() + ", " +
                request.toString() + "]");

        // The returned PROFILEID and PROFILESTATUS are stored as a new subscription row for the
        // space.
        APIResponse response = method.execute(request);

        PaypalSubscription subscription = new PaypalSubscription();
        subscription.setSpaceId(space.getId());
        subscription.setProfileId(response.get("PROFILEID"));
        subscription.setProfileStatus(response.get("PROFILESTATUS"));
        paypalSubscriptionDao.insert(subscription);
        return subscription;
    }

    // 時刻は12:00:00 GMT固定
    static String formatDate(Date date) {
        // Only the year, month and day are formatted, in the JVM's default time zone; the time
        // text is a literal, so every value ends in T12:00:00Z.
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'12:00:00'Z'");
        return format.format(date);
    }

    /**
     * Builds the shared Express Checkout fields: return, cancel and notify URLs under the space
     * URL, no shipping, a region-dependent header image, and the space's currency.
     */
    APIRequest createExpressCheckoutRequest(Space space, APIParams params) {
        String spaceUrl = params.getSpaceUrl();
        String returnUrl = spaceUrl + "/paypal/success";
        String cancelUrl = spaceUrl + "/paypal/cancel";
        String notifyUrl = spaceUrl + "/paypal/handle_ipn";

        CurrencyContext currencyContext = createCurrencyContext(space);
        return new APIRequest().add("RETURNURL", returnUrl)
                .add("CANCELURL", cancelUrl).add("NOSHIPPING", "1")
                .add("HDRIMG", getHeaderImage(spaceUrl, space.getServiceType()))
                .add("NOTIFYURL", notifyUrl)
                .add("CURRENCYCODE", currencyContext.getCurrencyCode());
    }

    @Override
    public String startTransaction(Space space, APIParams params,
            CheckoutRequest checkout) {
        APIMethod method = new APIMethod("SetExpressCheckout");
        APIRequest req = createExpressCheckoutRequest(space, params);

        // CUSTOM に space_id を格納する
        Map<String, Object> customMap = new HashMap<String, Object>();
        // The CUSTOM field is a JSON object holding only space_id, so the space can be identified
        // from later notifications.
        customMap.put("space_id", space.getId());
        req.add("CUSTOM", new JSONObject(customMap).toString());

        // The recurring-payment item is always added, and the one-time item fields follow only
        // when the checkout has one.
        req.iadd("L_NAME", checkout.getName()).iadd("L_BILLINGTYPE",
            "RecurringPayments").iadd("L_BILLINGAGREEMENTDESCRIPTION",
            checkout.getDescription());
        CheckoutRequest.OnetimePayment onetime = checkout.getOnetimePayment();
        if (onetime != null) {
            req.increment();
            setOnetimePayment(space, req, onetime);
        }

        log.info("PayPal決済リクエスト [space.id=" + space.getId() + ", " +
            req.toString() + "]");
        APIResponse res = method.execute(req);
        // Only the TOKEN from the response is returned; the caller uses it to continue the
        // checkout.
        return res.get("TOKEN");
    }

    @Override
    public PaypalSubscription updateSubscription(Space space, APIParams params,
            CheckoutRequest checkout, Billing billing) {
        // The old active profile is cancelled before the new one is created, which keeps one
        // active PayPal profile per space; the one-time charge runs in between.
        cancelRecurringPaymentsProfile(space, checkout.getDescription());
        CheckoutRequest.OnetimePayment onetime = checkout.getOnetimePayment();
        if (onetime != null) {
            doOnetimePayment(space, params, onetime);
        }
        PaypalSubscription ret = createSubscription(space, params, checkout.getDescription(),
                billing);
        return ret;
    }

    APIResponse doOnetimePayment(Space space, APIParams params,
            CheckoutRequest.OnetimePayment onetime) {
        // The token and payer id must come from a completed SetExpressCheckout approval, and
        // CUSTOM here also carries the charged amount next to space_id.
        APIMethod method = new APIMethod("DoExpressCheckoutPayment");
        String spaceUrl = params.getSpaceUrl();
        String notifyUrl = spaceUrl + "/paypal/handle_ipn";

        APIRequest req = new APIRequest()
                .add("TOKEN", params.getToken())
                .add("PAYERID", params.getPayerId());
        setOnetimePayment(space, req, onetime);
        req.add("NOTIFYURL", notifyUrl);

        // CUSTOM に space_id と金額を格納する
        Map<String, Object> customMap = new HashMap<String, Object>();
        customMap.put("space_id", space.getId());
        customMap.put("amount", onetime.getAmount());
        req.add("CUSTOM", new JSONObject(customMap).toString());

        log.info("PayPal決済リクエスト [space.id=" + space.getId() + ", " +
            req.toString() + "]");
        return method.execute(req);
    }

    @Override
    public void cancelRecurringPaymentsProfile(Space space, String note) {
        // Only a profile stored with ACTIVE status is cancelled; with none, the method logs the
        // space key and returns without any API call.
        PaypalSubscription active = paypalSubscriptionDao.getByStatus(
                space.getId(), PaypalSubscription.ProfileStatus.ACTIVE.get());
        if (active == null) {
            log.info("Active Profile not found [" + space.getKey() + "]");
            return;
        }
        String profileId = active.getProfileId();
        APIMethod command = new APIMethod("ManageRecurringPaymentsProfileStatus");
        APIRequest request = new APIRequest()
                .add("PROFILEID", profileId)
                .add("ACTION", "Cancel")
                .add("NOTE", note);
        command.execute(request);
        // The local row is marked INVALIDATE only after the cancel request has been executed.
        active.setProfileStatus(PaypalSubscription.ProfileStatus.INVALIDATE.get());
        paypalSubscriptionDao.update(active);
    }

    // //////////////////////////////////////////////////
    // Util Methods
    // //////////////////////////////////////////////////
    void setOnetimePayment(Space space, APIRequest request,
        CheckoutRequest.OnetimePayment onetime) {
        // AMT and L_AMT are the same price because the item quantity is fixed at one.
        CurrencyContext currencyContext = createCurrencyContext(space);
        String price = currencyContext.toDisplayPriceString(onetime.getAmount());
        request.add("CURRENCYCODE", currencyContext.getCurrencyCode());
        request.add("PAYMENTACTION", "Sale");
        request.add("AMT", price);
        request.iadd("L_AMT", price);
        request.iadd("L_NAME", onetime.getName());
        request.iadd("L_DESC", onetime.getDescription());
        request.iadd("L_NUMBER", "1");
        request.iadd("L_QTY", "1");
    }

    String getHeaderImage(String spaceUrl, ServiceType serviceType) {
        // The HeaderImg property is a MessageFormat pattern whose {0} is filled with the region
        // prefix.
        String fmt = PaypalResource.prop("HeaderImg");
        String prefix = getPrefixPath(serviceType);
        String path = MessageFormat.format(fmt, prefix);
        // A result starting with "http" is used as an absolute URL, and any other result is
        // treated as a path and appended to the space URL.
        if (path.startsWith("http")) {
            return path;
        } else {
            return spaceUrl + path;
        }
    }

    private String getPrefixPath(ServiceType serviceType) {
        // Only China and Taiwan service types get their own prefix path; a missing service type, a
        // missing id or any other type yields an empty prefix.
        if (serviceType == null || serviceType.getId() == null) {
            return "";
        }
        if (serviceType.isChina() || serviceType.isTaiwan()) {
            return serviceType.getPrefixPath();
        }
        return "";
    }
}
