/*
 * Assembles the billing schedule of a new domestic registration. startedOn works as a cursor:
 * buildFree, buildProrated, buildFirst and buildNormal each add a Billing that begins at it, then
 * move it to the day after that billing's expiry. When the start date needs proration,
 * buildProrated must come before buildFirst, because createStandardBilling throws while the cursor
 * still needs it.
 */
package jp.co.cyrera.backlog.service.billing.impl;

import java.util.Calendar;
import java.util.Date;

import jp.co.cyrera.backlog.dto.licence.BillingInfo;
import jp.co.cyrera.backlog.entity.Billing;
import jp.co.cyrera.backlog.entity.LicenceType;
import jp.co.cyrera.backlog.entity.Payment;
import jp.co.cyrera.backlog.service.billing.RegistrationBuilder;
import jp.co.cyrera.backlog.util.BillingUtil;
import jp.co.cyrera.backlog.util.ClockWrapper;
import jp.co.cyrera.backlog.util.DateUtil;
import jp.co.cyrera.backlog.webwork.helper.PriceRevisionHelper;

import org.apache.commons.lang.time.DateUtils;

class RegistrationBuilderImpl extends BillingBuilder implements RegistrationBuilder {

  protected BillingInfo info;
  Date                  startedOn;
  LicenceType           type;
  Date                  taxCalcDate;

  RegistrationBuilderImpl() {
    this(ClockWrapper.now(), null, null);
  }

  RegistrationBuilderImpl(Date startedOn, LicenceType type, Payment payment) {
    init(startedOn, type, payment);
  }

  /**
   * Both dates are truncated to whole days; taxCalcDate is also the date at which standard
   * billings are priced.
   */
  void init(Date startedOn, LicenceType type, Payment payment) {
    this.startedOn = DateUtils.truncate(startedOn, Calendar.DATE);
    this.type = type;
    this.payment = payment;
    info = new BillingInfo();
    taxCalcDate = DateUtils.truncate(startedOn, Calendar.DATE);
  }

  /**
   * Trial period at zero cost, ending at BillingUtil.calcTrialEndDate of the cursor.
   */
  void buildFree() {
    Billing free = newBilling();
    free.setStartedOn(startedOn);
    free.setExpiredOn(BillingUtil.calcTrialEndDate(startedOn));
    free.setAmount(0);
    info.setFree(free);
    updateStartedOn(free.getExpiredOn());
  }

  public void buildProrated() {
    if (BillingUtil.needProrated(startedOn)) {
      Billing prorated = newBilling();
      prorated.setStartedOn(startedOn);
      prorated.setExpiredOn(BillingUtil.lastDate(startedOn));

      // Days are counted inclusively, so 10 days between means 11 billed days, each at the per-day
      // price of the type's newPrice2015 at the cursor.
      int diff = DateUtil.daysBetween(startedOn, prorated.getExpiredOn()) + 1;
      int newPrice2015 = PriceRevisionHelper.newPrice2015(type, startedOn, false);
      int price = newPrice2015;
      int amount = BillingUtil.getProratedPrice(price) * diff;

      prorated.setAmount(BillingUtil.calcPriceWithTax(startedOn, amount));
      info.setProrated(prorated);
      updateStartedOn(prorated.getExpiredOn());
    }
  }

  public void buildFirst() {

    Billing first = createStandardBilling();
    setFirstDueDate(first);
    info.setFirst(first);
    updateStartedOn(first.getExpiredOn());
  }

  public void buildNormal() {

    // Moves the price and tax date to the normal period's start, so that period is billed at the
    // price and tax in force then; the first billing keeps the registration date.
    taxCalcDate = startedOn;
    Billing normal = createStandardBilling();
    setNormalDueDate(normal);
    info.setNormal(normal);
    updateStartedOn(normal.getExpiredOn());
  }

  public void buildDiscount() {
    info.setInitialDiscount(0);
  }

  public BillingInfo get() {
    return info;
  }

  protected Billing createStandardBilling() {
    if (BillingUtil.needProrated(startedOn)) {
      throw new IllegalStateException("日割り金額の計算処理を先に実行してください");
    }
    // The price is looked up at taxCalcDate, not at the cursor.
    int newPrice2015 = PriceRevisionHelper.newPrice2015(type, taxCalcDate, false);
    return createStandardBilling(startedOn, newPrice2015, taxCalcDate);
  }

  protected void updateStartedOn(Date expired) {
    startedOn = DateUtil.addDate(expired, 1);
  }

  /**
   * Credit transfer is due on BillingUtil.nextTransferDate of the start; other payments are due on
   * BillingUtil.lastDate of the start.
   */
  protected void setFirstDueDate(Billing billing) {
    Date start = billing.getStartedOn();
    if (payment.isCreditTransfer()) {
      billing.setDueDate(BillingUtil.nextTransferDate(start));
    } else {
      billing.setDueDate(BillingUtil.lastDate(start));
    }
  }

  /**
   * Credit transfer is handled as for the first billing; other payments take
   * Payment.calculateExpireDate of the start.
   */
  protected void setNormalDueDate(Billing billing) {
    Date start = billing.getStartedOn();
    if (payment.isCreditTransfer()) {
      billing.setDueDate(BillingUtil.nextTransferDate(start));
    } else {
      billing.setDueDate(payment.calculateExpireDate(start));
    }
  }
}
