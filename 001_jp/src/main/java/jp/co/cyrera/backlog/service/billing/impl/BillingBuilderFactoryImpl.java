/*
 * Chooses the builder implementation for the configured service domain.
 * Backlog.isOverseas(serviceDomain) is checked on each call. Domestic domains get the base
 * builders; overseas domains get the overseas builders, or their China variants when the licence
 * type's ServiceType reports isChina.
 */
package jp.co.cyrera.backlog.service.billing.impl;

import java.util.Date;

import jp.co.cyrera.backlog.Backlog;
import jp.co.cyrera.backlog.entity.LicenceType;
import jp.co.cyrera.backlog.entity.Payment;
import jp.co.cyrera.backlog.entity.ServiceType;
import jp.co.cyrera.backlog.service.billing.BillingBuilderFactory;
import jp.co.cyrera.backlog.service.billing.ChangePlanBuilder;
import jp.co.cyrera.backlog.service.billing.RegistrationBuilder;

public class BillingBuilderFactoryImpl implements BillingBuilderFactory {

  /**
   * Read on every create call, so it must be set through the setter before the factory is used.
   */
  private String serviceDomain;

  public void setServiceDomain(String serviceDomain) {
    this.serviceDomain = serviceDomain;
  }

  public RegistrationBuilder create(Date startedOn, LicenceType type, Payment payment) {
    RegistrationBuilder ret = null;

    boolean isOverseas = Backlog.isOverseas(serviceDomain);
    if (isOverseas) {
      ServiceType serviceType = type.getServiceType();
      if (serviceType.isChina()) {
        ret = new ChinaOverseasRegistrationBuilderImpl(startedOn, type, payment);
      } else {
        ret = new OverseasRegistrationBuilderImpl(startedOn, type, payment);
      }
    } else {
      ret = new RegistrationBuilderImpl(startedOn, type, payment);
    }
    return ret;
  }

  /**
   * For a plan change the China check looks at the target type, so moving to a China licence gets
   * the China rules even when the current licence is not a China one.
   */
  public ChangePlanBuilder create(Date startedOn,
                                  Date expiredOn,
                                  LicenceType from,
                                  LicenceType to,
                                  Payment payment) {
    ChangePlanBuilder ret = null;

    boolean isOverseas = Backlog.isOverseas(serviceDomain);
    if (isOverseas) {
      ServiceType serviceType = to.getServiceType();
      if (serviceType.isChina()) {
        ret = new ChinaOverseasChangePlanBuilderImpl(startedOn, expiredOn, from, to, payment);
      } else {
        ret = new OverseasChangePlanBuilderImpl(startedOn, expiredOn, from, to, payment);
      }
    } else {
      ret = new ChangePlanBuilderImpl(startedOn, expiredOn, from, to, payment);
    }
    return ret;
  }
}
