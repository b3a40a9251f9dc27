/*
 * Pairs a Payment entity with two subscription ids, one for each payment service, with plain
 * accessors only.
 */
package jp.co.cyrera.backlog.dto.licence;

import java.io.Serializable;

import jp.co.cyrera.backlog.entity.Payment;

public class PaymentDetail implements Serializable {

  private static final long serialVersionUID = -1298122790376223503L;
  private Payment payment;
  /**
   * Both ids are Integer and may be null, and nothing here checks whether either one is set.
   */
  private Integer paypalSubscriptionId;
  private Integer paygateSubscriptionId;

  public Payment getPayment() {
    return payment;
  }

  public void setPayment(Payment payment) {
    this.payment = payment;
  }

  public Integer getPaypalSubscriptionId() {
    return paypalSubscriptionId;
  }

  public void setPaypalSubscriptionId(Integer paypalSubscriptionId) {
    this.paypalSubscriptionId = paypalSubscriptionId;
  }

  public Integer getPaygateSubscriptionId() {
    return paygateSubscriptionId;
  }

  public void setPaygateSubscriptionId(Integer paygateSubscriptionId) {
    this.paygateSubscriptionId = paygateSubscriptionId;
  }
}
