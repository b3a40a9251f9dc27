/*
 * Builds a BillingInfo for a registration one part at a time, read back through get.
 */
package jp.co.cyrera.backlog.service.billing;

import jp.co.cyrera.backlog.dto.licence.BillingInfo;

public interface RegistrationBuilder {

  public void buildProrated();

  public void buildFirst();

  public void buildNormal();

  public void buildDiscount();

  BillingInfo get();
}
