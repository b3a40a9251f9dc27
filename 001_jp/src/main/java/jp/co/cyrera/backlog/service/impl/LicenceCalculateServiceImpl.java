/*
 * Computes licence costs and billing dates, and assembles billing details through builders from
 * the injected factory. The free-to-fee and trial-to-fee paths check their inputs and run the same
 * four build steps in a fixed order. Plan changes pick the date the new plan applies: the start
 * date for an upgrade, the day after expiry otherwise. They also set a due date for the difference
 * when payment is not credit transfer, PayPal or credit card. They then build the difference,
 * optionally the renewal difference, the next renewal and the applied date.
 */
package jp.co.cyrera.backlog.service.impl;

import java.util.Calendar;
import java.util.Date;

import jp.co.cyrera.backlog.dto.licence.BillingInfo;
import jp.co.cyrera.backlog.dto.licence.ChangePlanInfo;
import jp.co.cyrera.backlog.entity.Licence;
import jp.co.cyrera.backlog.entity.LicenceType;
import jp.co.cyrera.backlog.entity.Payment;
import jp.co.cyrera.backlog.service.LicenceCalculateService;
import jp.co.cyrera.backlog.service.billing.BillingBuilderFactory;
import jp.co.cyrera.backlog.service.billing.ChangePlanBuilder;
import jp.co.cyrera.backlog.service.billing.RegistrationBuilder;
import jp.co.cyrera.backlog.util.BillingUtil;
import jp.co.cyrera.backlog.util.DateUtil;

import org.apache.commons.lang.time.DateUtils;

public class LicenceCalculateServiceImpl implements LicenceCalculateService {

    private BillingBuilderFactory billingBuilderFactory;

    public void setBillingBuilderFactory(BillingBuilderFactory registrationBuilderFactory) {
        this.billingBuilderFactory = registrationBuilderFactory;
    }

    @Override
    public int getInitialCosts(LicenceType licenceType) {
        return licenceType.getInitialCosts();
    }

    @Override
    public int getInitialCostsTo(LicenceType currentType, LicenceType newType) {
        // The initial cost is charged only when moving away from a free plan. A paid-to-paid
        // change returns 0.
        if (currentType.isFree()) {
            return newType.getInitialCosts();
        } else {
            return 0;
        }
    }

    @Override
    public int getPrice(LicenceType licenceType) {
        return licenceType.getPrice();
    }

    @Override
    public Date getFirstCreditTransferDate(Licence licence) {
        Date startedOn = licence.getStartedOn();
        return BillingUtil.nextTransferDate(startedOn);
    }

    @Override
    public Date getDueDateForBankTransfer(Date startedOn) {
        // A missing start date falls back to the current moment.
        if (startedOn == null) {
            startedOn = new Date();
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime((Date) startedOn.clone());
        // The day is set to the month's last day and the time cut to midnight. A start on the 10th
        // of a 30-day month gives the 30th at 00:00.
        calendar.set(Calendar.DATE, calendar.getActualMaximum(Calendar.DATE));
        calendar = DateUtils.truncate(calendar, Calendar.DATE);
        return calendar.getTime();
    }

    @Override
    public BillingInfo getFreeToFeeBilling(Date startedOn, LicenceType licenceType, Payment payment) {
        // All three inputs are required, and a missing one throws IllegalArgumentException.
        if (startedOn == null
                || licenceType == null
                || payment == null) {
            throw new IllegalArgumentException("情報が不足しているため課金情報が生成出来ません");
        }

        RegistrationBuilder builder = billingBuilderFactory.create(startedOn, licenceType, payment);

        // The steps run prorated, first, normal, then discount, and get returns what they
        // produced.
        builder.buildProrated();

        builder.buildFirst();

        builder.buildNormal();

        builder.buildDiscount();

        return builder.get();
    }

    @Override
    public BillingInfo getTrialToFeeBilling(Date startedOn, LicenceType licenceType, Payment payment) {
        if (startedOn == null
                || licenceType == null
                || payment == null) {
            throw new IllegalArgumentException("情報が不足しているため課金情報が生成出来ません");
        }

        // This runs the same steps, in the same order, as getFreeToFeeBilling.
        RegistrationBuilder builder = billingBuilderFactory.create(startedOn, licenceType, payment);

        builder.buildProrated();

        builder.buildFirst();

        builder.buildNormal();

        builder.buildDiscount();

        return builder.get();
    }

    @Override
    public ChangePlanInfo getChangePlanBilling(Date startedOn, Date expiredOn, LicenceType from, LicenceType to, Payment payment, boolean needCalcDifference) {
        if (expiredOn == null
                || from == null
                || to == null
                || payment == null) {
            throw new IllegalArgumentException("情報が不足しているため課金情報が生成出来ません");
        }

        // The upgrade or downgrade decision drives the applied date below.
        boolean upgrade = BillingUtil.isUpgrade(from, to);

        Date appliedOn = startedOn;
        // For a downgrade, an expiry on the last day of a month gives an applied date on the first
        // of the next month.
        if (!upgrade) {
            // ダウングレードの場合は有効期限の翌日から適用
            appliedOn = DateUtil.addDate(expiredOn, 1);
        }

        ChangePlanBuilder builder = billingBuilderFactory.create(appliedOn, expiredOn, from, to, payment);

        // 口座振替・PayPal・クレジットカード以外の支払いは差額の支払期限を設定
        if (!payment.isCreditTransfer()  && !payment.isPaypal() && !payment.isCreditCard()) {
            // The due date is derived from startedOn, not from the applied date.
            Date dueDate = BillingUtil.calcDifferenceDueDate(startedOn);
            builder.setDifferenceDueDate(dueDate);
        }

        // 差額情報
        builder.buildDifference();

        // 更新差額情報
        if (needCalcDifference) {
            // The renewal difference is built only when the caller asks for it.
            builder.buildRenewDifference();
        }

        // 次回更新情報
        builder.buildNext();

        // 適用日情報
        builder.buildAppliedOn();

        return builder.get();
     }
}
