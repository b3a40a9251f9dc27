/*
 * Plan change rules for overseas domains. There is no renewal billing, and the difference is
 * counted in whole months from the change date plus leftover days. Annual PayPal or card payments
 * get a tenth off, and standard periods are priced by Payment, without the proration guard or the
 * tax date.
 */
package jp.co.cyrera.backlog.service.billing.impl;

import java.util.Date;

import jp.co.cyrera.backlog.entity.Billing;
import jp.co.cyrera.backlog.entity.LicenceType;
import jp.co.cyrera.backlog.entity.Payment;
import jp.co.cyrera.backlog.util.BillingUtil;
import jp.co.cyrera.backlog.util.DateUtil;

class OverseasChangePlanBuilderImpl extends ChangePlanBuilderImpl {

  OverseasChangePlanBuilderImpl() {
  }

  OverseasChangePlanBuilderImpl(Date startedOn,
                                Date expiredOn,
                                LicenceType from,
                                LicenceType to,
                                Payment payment) {
    super(startedOn, expiredOn, from, to, payment);
  }

  public void buildRenewDifference() {
    // nop
  }

  protected int calcDifferenceAmount() {
    int amount = 0;

    // monthBetween counts both end months, so subtracting 1 gives whole months; added is the last
    // day those months cover, e.g. from the 20th through the 19th.
    int monthBetween = monthBetween(startedOn, expiredOn) - 1;

    int daysBetween = 0;
    Date added = DateUtil.addDate(DateUtil.addMonth(startedOn, monthBetween), -1);
    // If that overshoots expiredOn, one month fewer is whole. For example, the 20th to the 5th two
    // months on gives 2, which overshoots, so 1 month is billed plus the days from the 19th of the
    // next month.
    if (added.after(expiredOn)) {
      --monthBetween;
      if (monthBetween == 0) {
        daysBetween = DateUtil.daysBetween(startedOn, expiredOn);
      } else {
        added = DateUtil.addDate(DateUtil.addMonth(startedOn, monthBetween), -1);
        daysBetween = DateUtil.daysBetween(added, expiredOn);
      }
    } else {
      daysBetween = DateUtil.daysBetween(added, expiredOn);
    }

    // Whole months use the gap between the types' getPrice, while leftover days use proratedPrice.
    amount = (to.getPrice() - from.getPrice()) * monthBetween;
    amount += proratedPrice * daysBetween;

    return amount;
  }

  @Override
  protected Billing createStandardBilling(int price) {
    return createStandardBilling(startedOn, price);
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
  protected int processDifferenceAmount(int amount) {
    if ((payment.isPaypal() || payment.isCreditCard())
              && payment.getMonth() == 12) {
      amount -= amount / 10;
    }
    return amount;
  }
}
