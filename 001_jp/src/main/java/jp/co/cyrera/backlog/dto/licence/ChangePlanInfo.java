/*
 * Holds the outcome of a plan change: a difference billing for the current period, an optional
 * difference for the renewed period, the next billing, an upgrade flag and the date the change
 * applies. getMergedDifference joins the two differences into one span for display.
 * createChangeBillings turns each present difference into its own pending UPGRADE billing.
 */
package jp.co.cyrera.backlog.dto.licence;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.co.cyrera.backlog.entity.Billing;

public class ChangePlanInfo implements Serializable {

  private static final long serialVersionUID = -2461537285906362182L;
  private Billing difference;
  private Billing renewDifference;
  private Billing next;
  private boolean upgrade;
  private Date appliedOn;

  public Billing getDifference() {
    return difference;
  }

  public void setDifference(Billing difference) {
    this.difference = difference;
  }

  public Billing getRenewDifference() {
    return renewDifference;
  }

  public void setRenewDifference(Billing renewDifference) {
    this.renewDifference = renewDifference;
  }

  public Billing getNext() {
    return next;
  }

  public void setNext(Billing next) {
    this.next = next;
  }

  public void setUpgrade(boolean upgrade) {
    this.upgrade = upgrade;
  }

  public boolean isUpgrade() {
    return upgrade;
  }

  public Date getAppliedOn() {
    return appliedOn;
  }

  public void setAppliedOn(Date appliedOn) {
    this.appliedOn = appliedOn;
  }

  public boolean hasDifference() {
    return difference != null;
  }

  /**
   * 請求差額のBillingを統合したものを返します。
   *
   * @return Billingのインスタンス。
   */
  public Billing getMergedDifference() {
    // Returns null when difference is absent, even if renewDifference is set.
    if (!hasDifference()) {
      return null;
    }
    Billing ret = new Billing();
    ret.setStartedOn(difference.getStartedOn());
    ret.setExpiredOn(difference.getExpiredOn());
    ret.setAmount(difference.getAmount());
    // Example: difference 300 plus renewDifference 700 gives amount 1000, starting at the
    // difference start and ending at the renewal's expiry. Payment, due date, status and type are
    // not copied into the merged billing.
    if (renewDifference != null) {
      ret.setExpiredOn(renewDifference.getExpiredOn());
      ret.setAmount(difference.getAmount() + renewDifference.getAmount());
    }
    return ret;
  }

  /**
   * プラン変更で生成したBillingリストを返します。
   *
   * @return Billingのリスト
   */
  public List<Billing> createChangeBillings() {
    // Yields zero, one or two billings, with difference always before renewDifference.
    List<Billing> ret = new ArrayList<>();
    if (difference != null) {
      ret.add(createUpgradeBilling(difference));
    }

    if (renewDifference != null) {
      ret.add(createUpgradeBilling(renewDifference));
    }
    return ret;
  }

  /**
   * Copies the dates, amount, payment and due date, then forces status PRE, type UPGRADE and
   * discount 0 whatever the source held.
   */
  private Billing createUpgradeBilling(Billing from) {
    Billing ret = new Billing();
    ret.setStartedOn(from.getStartedOn());
    ret.setExpiredOn(from.getExpiredOn());
    ret.setAmount(from.getAmount());
    ret.setPayment(from.getPayment());
    ret.setDueDate(from.getDueDate());
    ret.setStatus(Billing.Status.PRE.getId());
    ret.setType(Billing.Type.UPGRADE.getId());
    ret.setDiscount(0);
    return ret;
  }

}
