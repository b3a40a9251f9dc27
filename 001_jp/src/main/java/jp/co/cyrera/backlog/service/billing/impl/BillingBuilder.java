/*
 * Shared base for the registration and change-plan builders: it holds the Payment that subclasses
 * set and creates Billing records bound to it.
 */
package jp.co.cyrera.backlog.service.billing.impl;

import java.util.Date;

import jp.co.cyrera.backlog.entity.Billing;
import jp.co.cyrera.backlog.entity.Payment;
import jp.co.cyrera.backlog.util.BillingUtil;

import org.apache.commons.lang.time.DateUtils;

abstract class BillingBuilder {

  protected Payment payment;

  protected Billing newBilling() {
    Billing ret = new Billing();
    ret.setBillingPayment(payment);
    return ret;
  }

  /**
   * Covers payment.getMonth() months from the first of startedOn's month, ending at
   * BillingUtil.lastDate of the month month-1 later; the amount is price times months, e.g. 1000
   * over 3 months is 3000 before calcPriceWithTax at taxCalcDate.
   */
  protected Billing createStandardBilling(Date startedOn, int price, Date taxCalcDate) {
    Billing ret = newBilling();
    ret.setStartedOn(startedOn);

    Date firstDate = DateUtils.setDays(startedOn, 1);

    int paymentMonth = payment.getMonth();
    Date expiredOn =
        BillingUtil.lastDate(DateUtils.addMonths(firstDate, paymentMonth - 1));
    ret.setExpiredOn(expiredOn);

    ret.setAmount(BillingUtil.calcPriceWithTax(taxCalcDate, price * paymentMonth));
    return ret;
  }
}
