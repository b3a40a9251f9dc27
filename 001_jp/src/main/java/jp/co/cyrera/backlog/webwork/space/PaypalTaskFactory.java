/*
 * Builds the steps of a PayPal checkout for a space: one step to start it and one to complete it,
 * chosen by the kind of licence change. The prepare tasks load the licence types and build a
 * CheckoutRequest. That request has a name and a recurring description, plus a one-time charge for
 * any price difference on a plan change. They return the string from
 * paypalService.startTransaction. The success tasks build APIParams from the token, payment and
 * payer ID, then create or update a PaypalSubscription and return its id. Every task takes the
 * space, its licence and the services from the one Paypal passed to its constructor.
 */
package jp.co.cyrera.backlog.webwork.space;

import java.util.Date;
import java.util.Map;

import jp.co.cyrera.backlog.context.BacklogContext;
import jp.co.cyrera.backlog.dto.licence.ChangePlanInfo;
import jp.co.cyrera.backlog.dto.licence.CheckoutRequest;
import jp.co.cyrera.backlog.entity.Billing;
import jp.co.cyrera.backlog.entity.Licence;
import jp.co.cyrera.backlog.entity.LicenceType;
import jp.co.cyrera.backlog.entity.Payment;
import jp.co.cyrera.backlog.entity.PaypalSubscription;
import jp.co.cyrera.backlog.entity.Space;
import jp.co.cyrera.backlog.multilang.LocaleContext;
import jp.co.cyrera.backlog.support.paypal.APIParams;
import jp.co.cyrera.backlog.util.BillingUtil;
import jp.co.cyrera.backlog.util.DateFormatUtil;
import jp.co.cyrera.backlog.util.LocaleUtil;

import org.apache.velocity.tools.generic.DateTool;
import org.seasar.framework.container.factory.SingletonS2ContainerFactory;

/**
 * Paypalに関する各タスクファクトリクラス
 */
class PaypalTaskFactory {

  /**
   * Maps each of the four change types to a new prepare task; any other value leaves null, and a
   * null type throws NullPointerException from the switch.
   */
  static PrepareTask prepareTask(Paypal.ChangeType type, Paypal paypal) {
    PrepareTask ret = null;
    switch (type) {
      case FREE_TO_FEE:
        ret = new FreeToFeePrepareTask(paypal);
        break;
      case TRIAL_TO_FEE:
        ret = new TrialToFeePrepareTask(paypal);
        break;
      case CHANGE_PLAN:
        ret = new ChangePlanPrepareTask(paypal);
        break;
      case CHANGE_PAYMENT:
        ret = new ChangePaymentPrepareTask(paypal);
        break;
    }
    return ret;
  }

  /**
   * Mirrors prepareTask for the completion step; here trial-to-fee and change-payment get their
   * own billing rules.
   */
  static SuccessTask successTask(Paypal.ChangeType type, Paypal paypal) {
    SuccessTask ret = null;
    switch (type) {
      case FREE_TO_FEE:
        ret = new FreeToFeeSuccessTask(paypal);
        break;
      case TRIAL_TO_FEE:
        ret = new TrialToFeeSuccessTask(paypal);
        break;
      case CHANGE_PLAN:
        ret = new ChangePlanSuccessTask(paypal);
        break;
      case CHANGE_PAYMENT:
        ret = new ChangePaymentSuccessTask(paypal);
        break;
    }
    return ret;
  }

  /**
   * The space and current licence are captured at construction. The two licence types stay null
   * until setLicenceType runs, so createRequest, getChangePlanInfo and getUpgradeDesc must come
   * after it.
   */
  abstract static class BaseTask<T> {
    Paypal paypal;
    Space space;
    Licence current;
    LicenceType newLicenceType;
    LicenceType currentLicenceType;

    BaseTask(Paypal paypal) {
      this.paypal = paypal;
      this.space = paypal.getCurrentSpace();
      this.current = space.getLicence();
    }

    abstract T execute(Paypal.ParamHolder param);

    protected void setLicenceType(Paypal.ParamHolder param) {
      setLicenceType(param, false);
    }

    /**
     * With newOnly false, both types are loaded under the space's service type: the current one
     * from the licence's type id, the new one from param.licenceTypeId. With true, the current
     * type is left as it was.
     */
    void setLicenceType(Paypal.ParamHolder param, boolean newOnly) {
      if (!newOnly) {
        currentLicenceType = paypal.licenceTypeService.getLicenceType(current.getLicenceTypeId(), space.getServiceType());
      }
      newLicenceType = paypal.licenceTypeService.getLicenceType(param.licenceTypeId, space.getServiceType());
    }

    /**
     * The name uses the new licence's label, looked up as "lbl.licenceType." plus its id. The
     * description comes from getRecurringDesc, so param.payment must hold a value Payment.valueOf
     * accepts.
     */
    protected CheckoutRequest createRequest(Paypal.ParamHolder param) {
      String desc = getRecurringDesc(param);
      String licName = getLicenceName(newLicenceType);
      String name = paypal.getText("lbl.paypal.recurring.name", licName);
      return new CheckoutRequest(name, desc);
    }

    private String getLicenceName(LicenceType type) {
      return paypal.getText("lbl.licenceType." + type.getId());
    }

    /**
     * Prices the plan change from the start date computed from the current licence to the billing
     * expiry date, using the licence's current payment period. Needs both licence types set; the
     * result may carry a difference and the next billing.
     */
    protected ChangePlanInfo getChangePlanInfo() {
      Date startedOn = BillingUtil.calcChangeStartedOn(current);
      Payment payment = Payment.valueOf(current.getPayment());
      Date expiredOn = paypal.billingService.getExpiredDate(space);
      
      return paypal.licenceCalculateService.getChangePlanBilling(startedOn, expiredOn,
          currentLicenceType, newLicenceType, payment, false);      
    }

    /**
     * Describes the one-time charge with the old and new plan labels and the billing's start and
     * end dates. The dates are formatted with the "format.date.1" pattern in the locale built from
     * the space and the login user.
     */
    protected String getUpgradeDesc(Billing billing) {
      String fromLicName = getLicenceName(currentLicenceType);
      String toLicName = getLicenceName(newLicenceType);
      String format = paypal.getText("format.date.1");
      LocaleContext localeContext = LocaleUtil.createLocaleContext(space, paypal.getLoginUser(), true);
      DateFormatUtil util = new DateFormatUtil(new DateTool(), localeContext);
      String started = util.format(format, billing.getStartedOn());
      String expired = util.format(format, billing.getExpiredOn());
      return paypal.getText("lbl.paypal.upgrade.desc", fromLicName, toLicName, started, expired);
    }

    /**
     * The price is the new plan's total over the chosen period, from calculateTotalCosts with 0 as
     * its first argument. The space label joins the space key and the domain name with a dot, so
     * key "abc" gives "abc." followed by the domain.
     */
    protected String getRecurringDesc(Paypal.ParamHolder param) {
      Payment payment = Payment.valueOf(param.payment);

      BacklogContext context = (BacklogContext) SingletonS2ContainerFactory.getContainer().getComponent(BacklogContext.class);
      String licenceLabel = getLicenceName(newLicenceType);
      String priceLabel = paypal.formatPrice(payment.calculateTotalCosts(0, newLicenceType.getPrice()));
      String spaceLabel = space.getKey() + "." + context.getDomainName();
      String periodLabel;
      // A one-month payment uses the singular label; any other length passes the month count, such
      // as 12, into the plural label.
      if (payment.getMonth() == 1) {
        periodLabel = paypal.getText("lbl.paypal.billing.period.month");
      } else {
        periodLabel = paypal.getTextByObject("lbl.paypal.billing.period.months", payment.getMonth());
      }
      return paypal.getText("lbl.paypal.billing.desc", licenceLabel, spaceLabel, priceLabel, periodLabel);
    }
  }

  abstract static class PrepareTask extends BaseTask<String> {
    PrepareTask(Paypal paypal) {
      super(paypal);
    }

    /**
     * APIParams here carry only the space URL, since the token and payer ID used in the success
     * step do not exist before the transaction starts.
     */
    @Override
    String execute(Paypal.ParamHolder param) {
      APIParams apiParams = new APIParams(paypal.getCurrentSpaceUrl());

      setLicenceType(param);

      return getToken(param, apiParams);
    }

    abstract protected String getToken(Paypal.ParamHolder param, APIParams apiParams);
  }

  private static class FreeToFeePrepareTask extends PrepareTask {
    FreeToFeePrepareTask(Paypal paypal) {
      super(paypal);
    }

    @Override
    protected String getToken(Paypal.ParamHolder param, APIParams apiParams) {
      return paypal.paypalService.startTransaction(space, apiParams, createRequest(param));
    }
  }

  /**
   * Trial-to-fee starts its checkout exactly as free-to-fee does; only its success step differs.
   */
  private static class TrialToFeePrepareTask extends FreeToFeePrepareTask {
    TrialToFeePrepareTask(Paypal paypal) {
      super(paypal);
    }
  }

  private static class ChangePlanPrepareTask extends PrepareTask {
    ChangePlanPrepareTask(Paypal paypal) {
      super(paypal);
    }

    @Override
    protected String getToken(Paypal.ParamHolder param, APIParams apiParams) {
      // createRequest below reads param.payment for the price and period, so it is overwritten
      // with the licence's current payment first. This also changes the caller's ParamHolder.
      param.payment = current.getPayment(); //Use current payment on change plan
      CheckoutRequest request = createRequest(param);
      ChangePlanInfo info = getChangePlanInfo();
      // A one-time payment is added only when the plan-change info reports a difference; otherwise
      // the request carries just the recurring part.
      if (info != null && info.hasDifference()) {
        Billing difference = info.getDifference();
        String name = paypal.getText("lbl.paypal.upgrade.name");
        String updesc = getUpgradeDesc(difference);
        request.setOnetimePayment(name, updesc, difference.getAmount());
      }
      return paypal.paypalService.startTransaction(space, apiParams, request);
    }
  }

  /**
   * Changing the payment method starts a checkout like free-to-fee; the current payment only
   * matters in its success step.
   */
  private static class ChangePaymentPrepareTask extends FreeToFeePrepareTask {
    ChangePaymentPrepareTask(Paypal paypal) {
      super(paypal);
    }
  }

  abstract static class SuccessTask extends BaseTask<Integer> {
    SuccessTask(Paypal paypal) {
      super(paypal);
    }

    /**
     * Licence types are set first. APIParams here also carries the token and payer ID held by the
     * Paypal action, and the chosen payment.
     */
    @Override
    Integer execute(Paypal.ParamHolder param) {
      setLicenceType(param);
      APIParams apiParams = new APIParams(paypal.getCurrentSpaceUrl(), paypal.getToken(), param.payment, paypal.getPayerID());
      return getSubscriptionId(param, apiParams);
    }

    abstract protected Integer getSubscriptionId(Paypal.ParamHolder param, APIParams apiParams);
  }

  private static class FreeToFeeSuccessTask extends SuccessTask {
    FreeToFeeSuccessTask(Paypal paypal) {
      super(paypal);
    }

    @Override
    protected Integer getSubscriptionId(Paypal.ParamHolder param, APIParams apiParams) {
      String desc = getRecurringDesc(param);
      // A new subscription is created from the recurring description and the first billing period
      // for the chosen payment.
      Billing billing = getBilling(param);
      PaypalSubscription subscr = paypal.paypalService.createSubscription(space, apiParams, desc, billing);
      return subscr.getId();
    }

    protected Billing getBilling(Paypal.ParamHolder param) {
      Payment payment = Payment.valueOf(param.payment);
      // Takes the first element of the free-to-fee billing result, starting on
      // paypal.getStartDate().
      return paypal.licenceCalculateService.getFreeToFeeBilling
        (paypal.getStartDate(), newLicenceType, payment).getFirst();      
    }
  }

  private static class TrialToFeeSuccessTask extends FreeToFeeSuccessTask {
    TrialToFeeSuccessTask(Paypal paypal) {
      super(paypal);
    }

    protected Billing getBilling(Paypal.ParamHolder param) {
      // Only valid for a licence in trial. Billing starts on the date calcTrialChargedDate gives
      // for the current licence, and again only the first element is used.
      if (!current.hasTrial()) {
        throw new IllegalStateException("Do NOT call this expect on trial space");
      }

      Date startedOn = BillingUtil.calcTrialChargedDate(current);
      Payment payment = Payment.valueOf(param.payment);

      return paypal.licenceCalculateService.getTrialToFeeBilling
        (startedOn, newLicenceType, payment).getFirst();
    }
  }

  private static class ChangePlanSuccessTask extends SuccessTask {
    ChangePlanSuccessTask(Paypal paypal) {
      super(paypal);
    }

    @Override
    protected Integer getSubscriptionId(Paypal.ParamHolder param, APIParams apiParams) {
      // Unlike the prepare step, param.payment is not replaced here. The one-time upgrade charge
      // is rebuilt the same way, and the existing subscription is updated with the next billing
      // from the plan-change info.
      CheckoutRequest request = createRequest(param);
      ChangePlanInfo info = getChangePlanInfo();
      if (info != null && info.hasDifference()) {
        Billing difference = info.getDifference();
        String name = paypal.getText("lbl.paypal.upgrade.name");
        String updesc = getUpgradeDesc(difference);
        request.setOnetimePayment(name, updesc, difference.getAmount());
      }
      PaypalSubscription subscr = paypal.paypalService.updateSubscription(space, apiParams, request, info.getNext());
      return subscr.getId();
    }
  }

  private static class ChangePaymentSuccessTask extends SuccessTask {
    ChangePaymentSuccessTask(Paypal paypal) {
      super(paypal);
    }

    @Override
    protected Integer getSubscriptionId(Paypal.ParamHolder param, APIParams apiParams) {
      Payment currentPayment = Payment.valueOf(current.getPayment());
      // A licence paid by credit card has its billing invalidated first and gets a new
      // subscription. Any other payment updates the existing subscription instead. Both branches
      // use the next billing for the chosen payment.
      if (currentPayment.isCreditCard()) {
        paypal.billingService.invalidateBilling(space, false);
        String desc = getRecurringDesc(param);
        Billing billing = getBilling(param);
        PaypalSubscription subscr = paypal.paypalService.createSubscription(space, apiParams, desc, billing);
        return subscr.getId();
      } else {
        CheckoutRequest request = createRequest(param);
        Billing billing = getBilling(param);
        PaypalSubscription subscr = paypal.paypalService.updateSubscription(space, apiParams, request, billing);
        return subscr.getId();
      }
    }

    /**
     * Looks up the next billing in the space's map keyed by payment value; a payment with no entry
     * yields null.
     */
    protected Billing getBilling(Paypal.ParamHolder param) {
      Map<Integer, Billing> paymentMap = paypal.billingService.getNextPaymentMap(space);
      return paymentMap.get(param.payment);
    }
  }
}
