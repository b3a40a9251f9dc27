/*
 * Registration rules for overseas domains. There is no prorated part-month billing, so a standard
 * period starts on the registration day itself, is priced by Payment.calculateTotalCosts and ends
 * at BillingUtil.calcNoProratedExpiredOn. First and normal billings share one due date rule based
 * on payment type.
 */
package jp.co.cyrera.backlog.service.billing.impl;

import java.util.Date;

import jp.co.cyrera.backlog.entity.Billing;
import jp.co.cyrera.backlog.entity.LicenceType;
import jp.co.cyrera.backlog.entity.Payment;
import jp.co.cyrera.backlog.service.billing.RegistrationBuilder;
import jp.co.cyrera.backlog.util.BillingUtil;

class OverseasRegistrationBuilderImpl extends RegistrationBuilderImpl implements RegistrationBuilder {

  public OverseasRegistrationBuilderImpl() {
  }

  public OverseasRegistrationBuilderImpl(Date startedOn, LicenceType type, Payment payment) {
    super(startedOn, type, payment);
  }

  public void buildProrated() {
    // nop
  }

  @Override
  protected Billing createStandardBilling() {
    return createStandardBilling(startedOn, type.getPrice());
  }

  protected Billing createStandardBilling(Date startedOn, int price) {
    Billing ret = newBilling();
    ret.setStartedOn(startedOn);

    int month = payment.getMonth();
    Date expiredOn = BillingUtil.calcNoProratedExpiredOn(startedOn, month);
    ret.setExpiredOn(expiredOn);

    ret.setAmount(payment.calculateTotalCosts(0, price));
    return ret;
  }

  @Override
  protected void setFirstDueDate(Billing billing) {
    setDueDate(billing);
  }

  @Override
  protected void setNormalDueDate(Billing billing) {
    setDueDate(billing);
  }

  /**
   * PayPal and card payments each have their own due date calculation; any other payment throws.
   */
  protected void setDueDate(Billing billing) {
    Date start = billing.getStartedOn();
    if (payment.isPaypal()) {
      Date due = BillingUtil.calcPaypalDueDate(start);
      billing.setDueDate(due);
    } else if (payment.isCreditCard()) {
      Date due = BillingUtil.calcPaygateDueDate(start);
      billing.setDueDate(due);
    } else {
      throw new RuntimeException("Oversea is not supported payment");
    }
  }
}
