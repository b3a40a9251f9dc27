/*
 * Shared confirmation step for tasks that settle a Billing record from an IPN. confirmBilling
 * marks the record confirmed, stores the pay date, the payer email and a memo built from the IPN,
 * and then persists the record through billingDao.
 */
package jp.co.cyrera.backlog.service.paypal.impl;

import java.util.Date;

import jp.co.cyrera.backlog.dao.BillingDao;
import jp.co.cyrera.backlog.entity.Billing;
import jp.co.cyrera.backlog.service.paypal.IPNTask;
import jp.co.cyrera.backlog.support.paypal.IPNParams;

import org.apache.commons.lang.StringUtils;

public abstract class AbstractBillingTask extends IPNTask {

  protected BillingDao billingDao;

  public void setBillingDao(BillingDao billingDao) {
    this.billingDao = billingDao;
  }

  /**
   * Example: subject "Plan" and txn_id "X1" give "Plan (X1)"; with no subject the result is
   * "(X1)"; with neither value it is an empty string.
   */
  protected String getBillingMemo(IPNParams params) {
    StringBuilder buf = new StringBuilder();
    String subject = params.get("transaction_subject");
    if (StringUtils.isNotEmpty(subject))
      buf.append(subject).append(" ");
    String txnId = params.get("txn_id");
    if (StringUtils.isNotEmpty(txnId))
      buf.append("(").append(txnId).append(")");
    return buf.toString();
  }

  /**
   * 請求情報を確定にします。
   *
   * @param billing 確定する請求情報
   * @param params IPN 受信情報
   * @param payDate 支払日
   */
  protected void confirmBilling(Billing billing, IPNParams params, Date payDate) {
    billing.setStatus(Billing.Status.CONFIRMED.getId());
    billing.setPaidOn(payDate);
    billing.setPaidName(params.get("payer_email"));
    billing.setMemo(getBillingMemo(params));
    // This is the only write; every field above is set on the entity first, so all of them are
    // saved together.
    billingDao.update(billing);
  }
}
