/*
 * Creates the billing builders for a new licence registration, or for a change between two licence
 * types, paid through the given Payment.
 */
package jp.co.cyrera.backlog.service.billing;

import java.util.Date;

import jp.co.cyrera.backlog.entity.LicenceType;
import jp.co.cyrera.backlog.entity.Payment;

public interface BillingBuilderFactory {

  RegistrationBuilder create(Date startedOn, LicenceType type, Payment payment);

  ChangePlanBuilder create(Date startedOn,
                           Date expiredOn,
                           LicenceType from,
                           LicenceType to,
                           Payment payment);
}
