/*
 * Works out what is billed when a licence switches from one type to another. A date cursor,
 * startedOn, begins at the change date. buildDifference charges the price gap up to the current
 * expiry, buildRenewDifference charges the gap for one further standard period, and buildNext
 * bills the new type for the period after that; each step moves the cursor to the day after the
 * billing it made. createStandardBilling refuses a cursor that still needs proration, so
 * buildDifference must run first when the change date needs it.
 */
package jp.co.cyrera.backlog.service.billing.impl;

import java.util.Calendar;
import java.util.Date;

import jp.co.cyrera.backlog.dto.licence.ChangePlanInfo;
import jp.co.cyrera.backlog.entity.Billing;
import jp.co.cyrera.backlog.entity.LicenceType;
import jp.co.cyrera.backlog.entity.Payment;
import jp.co.cyrera.backlog.service.billing.ChangePlanBuilder;
import jp.co.cyrera.backlog.util.BillingUtil;
import jp.co.cyrera.backlog.util.DateUtil;
import jp.co.cyrera.backlog.webwork.helper.PriceRevisionHelper;

import org.apache.commons.lang.time.DateUtils;

class ChangePlanBuilderImpl extends BillingBuilder implements ChangePlanBuilder {

  private ChangePlanInfo info;
  Date                   expiredOn;
  Date                   startedOn;
  LicenceType            from;
  LicenceType            to;
  int                    proratedPrice;
  int                    monthlyPriceDifference;
  /**
   * Due date for payments without their own rule; it stays null unless setDifferenceDueDate is
   * called before the build steps.
   */
  Date                   differenceDueDate;
  Date                   appliedOn;
  Date                   taxCalcDate;

  ChangePlanBuilderImpl() {
    info = new ChangePlanInfo();
  }

  ChangePlanBuilderImpl(Date startedOn,
                        Date expiredOn,
                        LicenceType from,
                        LicenceType to,
                        Payment payment) {
    init(startedOn, expiredOn, from, to, payment);
  }

  /**
   * Truncation drops the time of day, so comparisons and day counts work on whole days; appliedOn
   * keeps the raw value. startedOn is set before setLicenceTypes because both types are priced at
   * that date.
   */
  void init(Date startedOn, Date expiredOn, LicenceType from, LicenceType to, Payment payment) {
    info = new ChangePlanInfo();
    this.startedOn = DateUtils.truncate(startedOn, Calendar.DATE);
    this.expiredOn = DateUtils.truncate(expiredOn, Calendar.DATE);
    this.appliedOn = startedOn;
    setLicenceTypes(from, to);
    this.payment = payment;
    taxCalcDate = DateUtils.truncate(startedOn, Calendar.DATE);
  }

  void setLicenceTypes(LicenceType from, LicenceType to) {
    this.from = from;
    this.to = to;

    int toPrice = PriceRevisionHelper.newPrice2015(to, startedOn, false);
    int fromPrice = PriceRevisionHelper.newPrice2015(from, startedOn, false);

    proratedPrice =
        BillingUtil.getProratedPrice(toPrice) - BillingUtil.getProratedPrice(fromPrice);
    monthlyPriceDifference = toPrice - fromPrice;

    info.setUpgrade(BillingUtil.isUpgrade(from, to));
  }

  public void setDifferenceDueDate(Date differenceDueDate) {
    this.differenceDueDate = differenceDueDate;
  }

  /**
   * Skipped when the change is not an upgrade or the amount is not positive; in those cases the
   * cursor stays at the change date.
   */
  public void buildDifference() {
    if (!info.isUpgrade()) {
      return;
    }

    int amount = calcDifferenceAmount();

    if (amount > 0) {
      Billing difference = newBilling();
      difference.setAmount(BillingUtil.calcPriceWithTax(startedOn,
          processDifferenceAmount(amount)));
      difference.setStartedOn(startedOn);
      difference.setExpiredOn(expiredOn);
      doSetDifferenceDueDate(difference);
      info.setDifference(difference);
      updateStartedOn(difference.getExpiredOn());
    }
  }

  protected int processDifferenceAmount(int amount) {
    return amount;
  }

  /**
   * If startedOn needs proration, each day from startedOn to BillingUtil.lastDate inclusive costs
   * proratedPrice (e.g. 11 days at 30 is 330), and counting resumes the next day. The whole months
   * up to expiredOn, counted inclusively by monthBetween, then add monthlyPriceDifference each.
   */
  protected int calcDifferenceAmount() {
    int amount = 0;

    Date lastDate = BillingUtil.lastDate(startedOn);
    if (BillingUtil.needProrated(startedOn)) {
      int diff = DateUtil.daysBetween(startedOn, lastDate) + 1;
      amount += proratedPrice * diff;
      lastDate = DateUtils.addDays(lastDate, 1);
    } else {
      lastDate = startedOn;
    }

    int monthDiff = monthBetween(lastDate, expiredOn);
    amount += monthDiff * monthlyPriceDifference;

    return amount;
  }

  /**
   * Skipped for downgrades and for credit transfer payments; other upgrades bill the monthly gap
   * for one standard period, due on differenceDueDate.
   */
  public void buildRenewDifference() {
    if (!info.isUpgrade()) {
      return;
    }

    if (payment.isCreditTransfer()) {
      return;
    }

    Billing renewDifference = createStandardBilling(monthlyPriceDifference);
    renewDifference.setDueDate(differenceDueDate);
    info.setRenewDifference(renewDifference);
    updateStartedOn(renewDifference.getExpiredOn());
  }

  public void buildNext() {
    int toPrice = PriceRevisionHelper.newPrice2015(to, startedOn, false);
    Billing next = createStandardBilling(toPrice);
    info.setNext(next);
    updateStartedOn(next.getExpiredOn());
  }

  protected Billing createStandardBilling(int price) {
    if (BillingUtil.needProrated(startedOn)) {
      throw new IllegalStateException("日割り金額の計算処理を先に実行してください");
    }
    return createStandardBilling(startedOn, price, taxCalcDate);
  }

  public void buildAppliedOn() {
    info.setAppliedOn(appliedOn);
  }

  public ChangePlanInfo get() {
    return info;
  }

  /**
   * Credit transfer is due on BillingUtil.nextTransferDate of the current expiry, while PayPal and
   * card due dates come from the billing's start; any other payment uses differenceDueDate.
   */
  protected void doSetDifferenceDueDate(Billing billing) {
    if (payment.isCreditTransfer()) {
      billing.setDueDate(BillingUtil.nextTransferDate(expiredOn));
    } else if (payment.isPaypal()) {
      billing.setDueDate(BillingUtil.calcPaypalDueDate(billing.getStartedOn()));
    } else if (payment.isCreditCard()) {
      billing.setDueDate(BillingUtil.calcPaygateDueDate(billing.getStartedOn()));
    } else {
      billing.setDueDate(differenceDueDate);
    }
  }

  /**
   * Counts calendar months from start's month to end's month inclusive, ignoring days. For
   * example, November to February of the next year is 1 - 10 + 1 = -8, plus 12 for the year
   * change, giving 4. Null input, or an end not after start, gives 0.
   */
  static int monthBetween(Date start, Date end) {
    if (start == null || end == null || !end.after(start)) {
      return 0;
    }
    Calendar sCal = truncateDate(start);
    Calendar eCal = truncateDate(end);
    int ret = eCal.get(Calendar.MONTH) - sCal.get(Calendar.MONTH) + 1;
    int yDiff = eCal.get(Calendar.YEAR) - sCal.get(Calendar.YEAR);
    if (yDiff > 0) {
      ret += yDiff * 12;
    }
    return ret;
  }

  static Calendar truncateDate(Date date) {
    Date truncate = DateUtils.truncate(date, Calendar.DATE);
    Calendar ret = Calendar.getInstance();
    ret.setTime(truncate);
    return ret;
  }

  void updateStartedOn(Date date) {
    startedOn = DateUtil.addDate(date, 1);
  }
}
