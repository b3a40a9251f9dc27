/*
 * Holds a contract's licence type id, payment id, contract period, status date and status key,
 * with plain accessors and no derived values.
 */
package jp.co.cyrera.backlog.dto.licence;

import java.io.Serializable;
import java.util.Date;

import jp.co.cyrera.backlog.dto.DateRange;

public class ContractInfo implements Serializable {

  private static final long serialVersionUID = -8351452220368654061L;
  private Integer licenceTypeId;
  private Integer payment;
  private DateRange period;
  private Date statusDate;
  private String statusKey;

  public Integer getLicenceTypeId() {
    return licenceTypeId;
  }

  public void setLicenceTypeId(Integer licenceTypeId) {
    this.licenceTypeId = licenceTypeId;
  }

  public Integer getPayment() {
    return payment;
  }

  public void setPayment(Integer payment) {
    this.payment = payment;
  }

  public DateRange getPeriod() {
    return period;
  }

  /**
   * The DateRange is stored by reference, so later changes to the passed object show through
   * getPeriod.
   */
  public void setPeriod(DateRange period) {
    this.period = period;
  }

  public Date getStatusDate() {
    return statusDate;
  }

  public void setStatusDate(Date statusDate) {
    this.statusDate = statusDate;
  }

  public String getStatusKey() {
    return statusKey;
  }

  public void setStatusKey(String statusKey) {
    this.statusKey = statusKey;
  }
}
