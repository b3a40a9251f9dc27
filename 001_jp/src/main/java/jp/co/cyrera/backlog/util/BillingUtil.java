/*
 * Static helpers that derive billing figures: contract summaries for display, the next billing
 * period and its tax-inclusive amount, and due, sending and trial dates. They also compare plans.
 * createContractInfo combines getStatusDate and getStatusKey, which branch on the same payment and
 * status conditions, and createNextBilling relies on calcPriceWithTax and calcNoProratedExpiredOn.
 * calcPriceWithTax reads the serviceDomain component from the singleton S2 container, so that
 * container must be initialized before any amount is computed. Calendar-based methods use the JVM
 * default time zone and locale.
 */
package jp.co.cyrera.backlog.util;

import java.util.Calendar;
import java.util.Date;

import jp.co.cyrera.backlog.Backlog;
import jp.co.cyrera.backlog.dto.DateRange;
import jp.co.cyrera.backlog.dto.licence.ContractInfo;
import jp.co.cyrera.backlog.entity.Billing;
import jp.co.cyrera.backlog.entity.Licence;
import jp.co.cyrera.backlog.entity.LicenceType;
import jp.co.cyrera.backlog.entity.Payment;
import jp.co.cyrera.backlog.entity.ServiceType;

import org.apache.commons.lang.time.DateUtils;
import org.seasar.framework.container.factory.SingletonS2ContainerFactory;

public class BillingUtil {

    private BillingUtil() {
    }

    /**
     * The payment id is copied from the licence before the status fields are computed, because
     * getStatusDate and getStatusKey read it back through ret.getPayment().
     */
    public static ContractInfo createContractInfo(Licence licence, Billing billing) {
        ContractInfo ret = new ContractInfo();
        ret.setLicenceTypeId(licence.getLicenceTypeId());
        ret.setPayment(licence.getPayment());
        DateRange period = new DateRange(billing.getStartedOn(), billing.getExpiredOn());
        ret.setStatusDate(getStatusDate(billing, ret.getPayment()));
        ret.setStatusKey(getStatusKey(billing, ret.getPayment()));
        ret.setPeriod(period);
        return ret;
    }

    public static final Date lastDate(Date date) {
        return DateUtil.monthEnd(date);
    }

    /**
     * 次回の請求日を返します.
     * @param date 基点となる日付.
     * @return 基点となる日付の翌月20日.
     */
    public static Date nextTransferDate(Date date) {
        if (date == null) {
            throw new IllegalArgumentException("date は値を必ず指定してください");
        }

        // The time of day is cleared, then one month is added and the day forced to 20, so
        // month-end clamping cannot change the result: 2014-01-31 becomes 2014-02-28 after the add
        // and then 2014-02-20 00:00.
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.clear(Calendar.MILLISECOND);

        cal.add(Calendar.MONTH, 1);
        cal.set(Calendar.DAY_OF_MONTH, 20);

        return cal.getTime();
    }

    /**
     * 次回の請求情報を返します.
     *
     * @param payment
     *            請求区分
     * @param licence
     *            利用中のライセンス情報
     * @param startedOn
     *            請求開始日
     * @return 次回の請求情報
     */
    public static Billing createNextBilling(Payment payment, Licence licence, Date startedOn) {
        // The amount is the payment's total of initial costs and price, made tax-inclusive at the
        // rate in force on startedOn. The expiry depends on the payment: credit transfer ends at
        // the start's month end, PayPal, credit card and China banking run whole months, and any
        // other payment computes its own expiry.
        Billing ret = new Billing();
        int initialCosts = licence.getInitialCosts();
        int price = licence.getPrice();
        ret.setStartedOn(startedOn);
        ret.setAmount(calcPriceWithTax(startedOn, payment.calculateTotalCosts(initialCosts, price)));
        if (payment.isCreditTransfer()) {
            ret.setExpiredOn(lastDate(startedOn));
        } else if (payment.isPaypal() || payment.isCreditCard() || payment.isBankingForChina()) {
            int month = payment.getMonth();
            ret.setExpiredOn(BillingUtil.calcNoProratedExpiredOn(startedOn, month));
        } else {
            ret.setExpiredOn(payment.calculateExpireDate(startedOn));
        }
        return ret;
    }

    /**
     * 日割り計算後金額を返します.
     *
     * @param monthlyPrice
     *            月額料金
     * @return 日割り計算後の料金
     */
    public static int getProratedPrice(int monthlyPrice) {
        // 1か月を30日として計算する
        return monthlyPrice / 30;
    }

    /**
     * 日割り計算が発生するかを判定します.
     * @param startedOn 契約開始日
     * @return 日割り計算の必要な日付ならtrue、そうでなければfalse
     */
    public static boolean needProrated(Date startedOn) {
        // Proration applies when the start is after the 1st and fewer than 30 days, counting the
        // start day, remain in its month. For 2014-02-15, 28 - 15 + 1 = 14 remain, so it is true;
        // for 2014-03-02, 31 - 2 + 1 = 30 remain, so it is false.
        Calendar cal = Calendar.getInstance();
        cal.setTime(startedOn);
        int current = cal.get(Calendar.DAY_OF_MONTH);
        int last = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
        int diff = last - current + 1;
        return current != 1 && diff < 30;
    }

    /**
     * 指定した日付から最初の金曜を返します.
     *
     * 指定した日付が金曜の場合は1週間後を返す.
     *
     * @param startedOn
     *            日付
     * @return 金曜日の日付
     */
    public static Date calcSendDate(Date startedOn) {
        // A Friday start moves exactly one week ahead. Any other day is set to the Friday of the
        // same calendar week, whose bounds follow the default locale's first day of week, and the
        // time is then cut to midnight.
        Calendar cal = Calendar.getInstance();
        cal.setTime(startedOn);
        int day = cal.get(Calendar.DAY_OF_WEEK);

        if (day == Calendar.FRIDAY) {
            cal.add(Calendar.WEEK_OF_MONTH, 1);
        } else {
            cal.set(Calendar.DAY_OF_WEEK, Calendar.FRIDAY);
        }
        return DateUtils.truncate(cal.getTime(), Calendar.DATE);
    }

    /**
     * 指定した日付から送付日の2週間後を返します.
     *
     * 支払期限は金曜日とする.
     *
     * @param startedOn
     *            契約開始日
     * @return 支払期限
     */
    public static Date calcReceivedDueDate(Date startedOn) {
        Date start = BillingUtil.calcSendDate(startedOn);
        Calendar cal = Calendar.getInstance();
        cal.setTime(start);
        // Two weeks after the sending date keeps the due date on a Friday: a start on Monday
        // 2014-04-07 sends on 2014-04-11 and falls due on 2014-04-25.
        cal.add(Calendar.WEEK_OF_MONTH, 2);

        return DateUtils.truncate(cal.getTime(), Calendar.DATE);
    }

    /**
     * 試用期限の満了日を返します.
     *
     * @param startedOn
     *            契約開始日
     * @return 試用期限の満了日
     */
    public static Date calcTrialEndDate(Date startedOn) {
        return DateUtil.addDate(startedOn, 30);
    }

    /**
     * 試用満了後の請求日決定. トライアル満了日の翌日とする.
     *
     * @param trial トライアルの情報
     * @return 請求日
     */
    public static Date calcTrialChargedDate(final Licence trial) {
        // Only licences with a trial are accepted. The result is one day after the chosen base
        // date, truncated to midnight.
        if (!trial.hasTrial()) {
            throw new IllegalArgumentException("指定されたライセンスは試用版ではありません");
        }
        // 試用期限切れなら現在日時、そうでなければ試用満了日を基点とする
        Date start = trial.isTrialExpired() ? ClockWrapper.now() : trial.getTrialExpiryDate();
        return DateUtils.truncate(DateUtil.addDate(start, 1), Calendar.DATE);
    }

    /**
     * アップグレードか?
     *
     * @param from
     *            変更前プラン
     * @param to
     *            変更後プラン
     * @return アップグレードならtrue, そうでなければfalse
     */
    public static boolean isUpgrade(LicenceType from, LicenceType to) {
        // For example, plan id 2 to id 4 differs by 2 and counts as an upgrade, while 2 to 3
        // differs by only 1 and does not, nor does any move to a lower id.
        if (from == null || to == null) {
            throw new IllegalArgumentException("変更前と変更後のプランの両方を指定してください");
        }
        // プランIDの差が1より大きい場合をアップグレードとみなす
        return to.getId().intValue() - from.getId().intValue() > 1;
    }

    /**
     * 変更差額請求の請求期限を返します.
     *
     * @param date 基準日
     * @return 差額の期限日
     */
    public static Date calcDifferenceDueDate(Date date) {
        // The deadline is the month end of the month after the base date, reached by taking the
        // next month's start and asking lastDate for its end.
        Date start = DateUtil.nextMonthStart(date);
        return lastDate(start);
    }

    /**
     * 指定したプランが非選択可能なプランか判定します.
     *
     * @param type
     *            プラン
     * @return 旧プランならtrue, それ以外ならfalse
     */
    public static boolean isFormerPlan(LicenceType type) {
        // 選択可能でないプランは旧プランと判別します.
        return !type.isSelectable();
    }

    /**
     * Overseas domains get totalPrice back untouched, and the domain is looked up from the
     * container on every call. Otherwise the rate is 5 percent before
     * JAPANESE_TAX_CHANGE_DATE_201404 and 8 percent from that date on. The cast truncates rather
     * than rounds: 999 at 8 percent is 1078.92, which becomes 1078.
     */
    public static int calcPriceWithTax(Date taxCalcDate, int totalPrice) {

        String domain = (String) SingletonS2ContainerFactory.getContainer().getComponent("serviceDomain");
        if (Backlog.isOverseas(domain)) {
            return totalPrice;
        }

        // 税込み価格
        double tax = (taxCalcDate.compareTo(JAPANESE_TAX_CHANGE_DATE_201404) >= 0) ? JAPANESE_TAX_AFTER_201404 : JAPANESE_TAX_BEFORE_201404;
        return (int) (totalPrice * (1 + tax));
    }

    /**
     * 変更の実施日を返します.
     *
     * 利用中のスペースの場合は翌日開始とする.
     *
     * @param current
     *            変更前のライセンス情報
     * @return 変更実施日
     */
    public static Date calcChangeStartedOn(Licence current) {
        // Any start before tomorrow, including one already past, is moved to tomorrow; a later
        // start is kept, and a licence without a start date is rejected.
        Date startedOn = current.getStartedOn();
        if (startedOn == null) {
            throw new IllegalArgumentException("課金開始日のないスペースを変更することは出来ません");
        }
        Date now = ClockWrapper.now();
        Date tomorrow = DateUtil.addDate(now, 1);
        if (startedOn.before(tomorrow)) {
            return tomorrow;
        }
        return startedOn;
    }

    /**
     * 指定したサービス区分で該当の支払区分が利用可能か判定します.
     *
     * @param payment
     *            支払区分
     * @param serviceType
     *            サービス区分
     * @return 利用可能ならtrue, それ以外はfalse
     */
    public static boolean isValidPayment(Integer payment, ServiceType serviceType) {
        // Matches ids among the payments returned for the service type; a null payment throws
        // NullPointerException once any payment is compared.
        Payment[] all = Payment.values(serviceType);
        for (Payment p : all) {
            if (p.getId() == payment.intValue()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Paypal支払日を返します.
     *
     * 発生日から3日後.
     *
     * @param startedOn
     *            発生日
     * @return 支払期限日
     */
    public static Date calcPaypalDueDate(Date startedOn) {
        return DateUtils.addDays(startedOn, 3);
    }

    /**
     * Paygate支払日を返します.
     *
     * @param startedOn
     *            発生日
     * @return 支払期限日
     */
    public static Date calcPaygateDueDate(Date startedOn) {
        // 発生日から3日後
        return DateUtils.addDays(startedOn, 3);
    }

    public static Date calcNoProratedExpiredOn(Date startedOn, int month) {
        // Adds whole months, then steps back one day: 2014-04-10 with 1 month ends on 2014-05-09.
        // Month ends clamp, so 2014-01-31 with 1 month gives 2014-02-28 and then 2014-02-27.
        return DateUtils.addDays(DateUtils.addMonths(startedOn, month), -1);
    }

    public static String toBankingIdentifier(Billing billing) {
        if (billing == null) {
            throw new IllegalArgumentException("billing は空であってはいけません");
        }
        // Zero-pads the id to at least six digits: id 42 gives 000042, while a seven-digit id
        // keeps all seven.
        return String.format("%06d", billing.getId());
    }

    public static String getStatusKey(Billing billing, Integer paymentId) {
        // The default key ends with the status id. Credit transfer shows the drawal key for pre
        // and pending statuses, other payments show the due key only when pending. These
        // conditions mirror getStatusDate, so change both together.
        String label = "lbl.licence.contract.billing.status." + billing.getBillingStatus().getId();
        Payment payment = Payment.valueOf(paymentId);
        if (payment.isCreditTransfer() && (billing.getBillingStatus().isPre() || billing.getBillingStatus().isPending())) {
            label = "lbl.licence.contract.payment.drawal";
        } else if (!payment.isCreditTransfer() && billing.getBillingStatus().isPending()) {
            label = "lbl.licence.contract.payment.due";
        }
        return label;
    }

    /**
     * Credit transfer reports the 20th of the month after expiry for pre or pending billings.
     * Other payments report the due date when pending. Any confirmed billing reports its paid
     * date, and every other case yields null, which createContractInfo stores as is.
     */
    public static Date getStatusDate(Billing billing, Integer paymentId) {
        Payment payment = Payment.valueOf(paymentId);
        if (payment.isCreditTransfer() && (billing.getBillingStatus().isPre() || billing.getBillingStatus().isPending())) {
            return BillingUtil.nextTransferDate(billing.getExpiredOn());
        } else if (!payment.isCreditTransfer() && billing.getBillingStatus().isPending()) {
            return billing.getDueDate();
        } else if (billing.getBillingStatus().isConfirmed()) {
            return billing.getPaidOn();
        }
        return null;
    }

    /*
     * 税率テーブル.
     *
     * 2014年4月1日を境に税率を切り替える.
     */

    /** 税率変更日(日本). */
    public static final Date JAPANESE_TAX_CHANGE_DATE_201404 = DateUtil.parse("2014/04/01", "yyyy/MM/dd");
    /** 変更前の適用税率(日本). */
    public static final double JAPANESE_TAX_BEFORE_201404 = 0.05;
    /** 変更後の適用税率(日本). */
    public static final double JAPANESE_TAX_AFTER_201404 = 0.08;

}
