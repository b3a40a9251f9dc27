/*
 * Overseas plan change for China licence types, differing only in the annual discount on the
 * difference.
 */
package jp.co.cyrera.backlog.service.billing.impl;

import java.util.Date;

import jp.co.cyrera.backlog.entity.LicenceType;
import jp.co.cyrera.backlog.entity.Payment;

class ChinaOverseasChangePlanBuilderImpl extends OverseasChangePlanBuilderImpl {

  ChinaOverseasChangePlanBuilderImpl() {
  }

  ChinaOverseasChangePlanBuilderImpl(Date startedOn,
                                     Date expiredOn,
                                     LicenceType from,
                                     LicenceType to,
                                     Payment payment) {
    super(startedOn, expiredOn, from, to, payment);
  }

  /**
   * A 12-month China banking or card payment takes a tenth off, rounded down, so 1234 becomes 1234
   * - 123 = 1111.
   */
  @Override
  protected int processDifferenceAmount(int amount) {
    if ((payment.isBankingForChina() || payment.isCreditCard())
              && payment.getMonth() == 12) {
      amount -= amount / 10;
    }
    return amount;
  }
}
