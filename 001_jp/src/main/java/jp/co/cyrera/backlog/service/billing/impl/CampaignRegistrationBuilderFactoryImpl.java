/*
 * Factory whose registrations apply an initial discount for bank transfer payments; plan changes
 * always get the domestic ChangePlanBuilderImpl, whatever the service domain.
 */
package jp.co.cyrera.backlog.service.billing.impl;

import java.util.Date;

import jp.co.cyrera.backlog.entity.LicenceType;
import jp.co.cyrera.backlog.entity.Payment;
import jp.co.cyrera.backlog.service.billing.BillingBuilderFactory;
import jp.co.cyrera.backlog.service.billing.ChangePlanBuilder;
import jp.co.cyrera.backlog.service.billing.RegistrationBuilder;

public class CampaignRegistrationBuilderFactoryImpl implements BillingBuilderFactory {

  public RegistrationBuilder create(Date startedOn, LicenceType type, Payment payment) {
    return new Campaign20110302RegistrationBuilderImpl(startedOn, type, payment);
  }

  /**
   * Same as the domestic registration builder except for the initial discount.
   */
  static class Campaign20110302RegistrationBuilderImpl extends RegistrationBuilderImpl {

    Campaign20110302RegistrationBuilderImpl() {

    }

    Campaign20110302RegistrationBuilderImpl(Date startedOn, LicenceType type, Payment payment) {
      super(startedOn, type, payment);
    }

    /**
     * The discount is a number of monthly prices set by the payment plan: a 12-month bank transfer
     * gets three, e.g. price 1000 gives 3000; a 6-month bank transfer gets one, 1000; any other
     * payment gets 0. equals is called on payment, so payment must not be null.
     */
    public void buildDiscount() {
      if (payment.equals(Payment.PAYMENT_BANK_TRANSFER_12)) {
        info.setInitialDiscount(type.getPrice() * 3);
      } else if (payment.equals(Payment.PAYMENT_BANK_TRANSFER_6)) {
        info.setInitialDiscount(type.getPrice());
      } else {
        info.setInitialDiscount(0);
      }
    }
  }

  public ChangePlanBuilder create(Date startedOn,
                                  Date expiredOn,
                                  LicenceType from,
                                  LicenceType to,
                                  Payment payment) {
    return new ChangePlanBuilderImpl(startedOn, expiredOn, from, to, payment);
  }
}
