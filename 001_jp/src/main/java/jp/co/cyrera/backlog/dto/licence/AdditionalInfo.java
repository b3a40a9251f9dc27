/*
 * Holds free-text remarks and two nullable subscription ids, one for each payment service, with
 * plain accessors and no derived values.
 */
package jp.co.cyrera.backlog.dto.licence;

import java.io.Serializable;

public class AdditionalInfo implements Serializable {

  private static final long serialVersionUID = 5829879876299520525L;
  private String remarks;
  private Integer paypalSubcriptionId;
  private Integer paygateSubscriptionId;

  public String getRemarks() {
    return remarks;
  }

  public void setRemarks(String remarks) {
    this.remarks = remarks;
  }

  /**
   * These accessors expose the property paypalSubcriptionId, spelled differently from
   * PaymentDetail's paypalSubscriptionId, so code copying between the two classes has to map it by
   * hand.
   */
  public Integer getPaypalSubcriptionId() {
    return paypalSubcriptionId;
  }

  public void setPaypalSubcriptionId(Integer paypalSubcriptionId) {
    this.paypalSubcriptionId = paypalSubcriptionId;
  }

  public void setPaygateSubscriptionId(Integer paygateSubscriptionId) {
    this.paygateSubscriptionId = paygateSubscriptionId;
  }

  public Integer getPaygateSubscriptionId() {
    return paygateSubscriptionId;
  }
}
