/*
 * Carries the figures of a space licence order: initial costs, price, payment method, and the
 * start, first card charge, due and expiry dates. getTotalCosts asks the Payment to combine the
 * initial costs and price, then passes that sum with startedOn to BillingUtil for the taxed total.
 * toString lists every field on one line.
 */
package jp.co.cyrera.backlog.dto.licence;

import java.io.Serializable;
import java.util.Date;

import jp.co.cyrera.backlog.entity.Payment;
import jp.co.cyrera.backlog.util.BillingUtil;

public class SpaceOrderLicenceDto implements Serializable {

  private static final long serialVersionUID = -3446371166665064674L;
  /**
   * Primitive ints, so an unset initial cost or price is 0 rather than null.
   */
  private int initialCosts;
  private int price;
  private Payment payment;
  private Date startedOn;
  private Date firstCreditTransferDate;
  private Date dueDate;
  private Date expireDate;

  /**
   * 初回クレジットカード請求日を取得します。
   *
   * @return 初回クレジットカード請求日
   */
  public Date getFirstCreditTransferDate() {
    return firstCreditTransferDate;
  }

  /**
   * 初回クレジットカード請求日を設定します。
   *
   * @param firstCreditTransferDate  初回クレジットカード請求日
   */
  public void setFirstCreditTransferDate(Date firstCreditTransferDate) {
    this.firstCreditTransferDate = firstCreditTransferDate;
  }

  public int getInitialCosts() {
    return initialCosts;
  }

  public void setInitialCosts(int initialCosts) {
    this.initialCosts = initialCosts;
  }

  public Payment getPayment() {
    return payment;
  }

  public void setPayment(Payment payment) {
    this.payment = payment;
  }

  public int getPrice() {
    return price;
  }

  public void setPrice(int price) {
    this.price = price;
  }

  public Date getStartedOn() {
    return startedOn;
  }

  public void setStartedOn(Date startedOn) {
    this.startedOn = startedOn;
  }

  public Date getDueDate() {
    return dueDate;
  }

  public void setDueDate(Date dueDate) {
    this.dueDate = dueDate;
  }

  public Date getExpireDate() {
    return expireDate;
  }

  public void setExpireDate(Date expireDate) {
    this.expireDate = expireDate;
  }

  /**
   * payment must be set, or this throws NullPointerException; startedOn is passed to
   * calcPriceWithTax along with the combined amount.
   */
  public int getTotalCosts() {
    return BillingUtil
        .calcPriceWithTax(startedOn, payment.calculateTotalCosts(initialCosts, price));
  }

  /**
   * Null fields print as "null", and the payment appears through its own toString.
   */
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("initialCosts=").append(initialCosts);
    sb.append(",");
    sb.append("price=").append(price);
    sb.append(",");
    sb.append("payment=").append(payment);
    sb.append(",");
    sb.append("startedOn=").append(startedOn);
    sb.append(",");
    sb.append("firstCreditTransferDate=").append(firstCreditTransferDate);
    sb.append(",");
    sb.append("dueDate=").append(dueDate);
    sb.append(",");
    sb.append("expireDate=").append(expireDate);
    return sb.toString();
  }
}
