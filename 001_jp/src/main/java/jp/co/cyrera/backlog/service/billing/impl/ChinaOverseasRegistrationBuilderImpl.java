/*
 * Overseas registration for China licence types, differing only in which payments are accepted and
 * how their due dates are set.
 */
package jp.co.cyrera.backlog.service.billing.impl;

import java.util.Date;

import jp.co.cyrera.backlog.entity.Billing;
import jp.co.cyrera.backlog.entity.LicenceType;
import jp.co.cyrera.backlog.entity.Payment;
import jp.co.cyrera.backlog.util.BillingUtil;

class ChinaOverseasRegistrationBuilderImpl extends OverseasRegistrationBuilderImpl {

  ChinaOverseasRegistrationBuilderImpl() {
  }

  ChinaOverseasRegistrationBuilderImpl(Date startedOn, LicenceType type, Payment payment) {
    super(startedOn, type, payment);
  }

  /**
   * China banking is due on BillingUtil.lastDate of the billing's start, and cards on
   * calcPaygateDueDate; any other payment, PayPal included, throws with its id.
   */
  @Override
  protected void setDueDate(Billing billing) {
    Date start = billing.getStartedOn();
    if (payment.isBankingForChina()) {
      Date due = BillingUtil.lastDate(start);
      billing.setDueDate(due);
    } else if (payment.isCreditCard()) {
      Date due = BillingUtil.calcPaygateDueDate(start);
      billing.setDueDate(due);
    } else {
      throw new RuntimeException("China does not support this payment - " + payment.getId());
    }
  }
}
