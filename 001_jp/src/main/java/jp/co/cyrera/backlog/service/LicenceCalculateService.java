/*
 * Declares licence pricing and billing calculations over LicenceType, Licence and Payment: int
 * costs and prices, payment dates, and BillingInfo or ChangePlanInfo results for plan changes.
 * Four methods carry @Deprecated, so uses of them are flagged as deprecated. The remaining billing
 * methods each take a start Date, the LicenceType values and a Payment.
 */
package jp.co.cyrera.backlog.service;

import java.util.Date;

import jp.co.cyrera.backlog.dto.licence.BillingInfo;
import jp.co.cyrera.backlog.dto.licence.ChangePlanInfo;
import jp.co.cyrera.backlog.entity.Licence;
import jp.co.cyrera.backlog.entity.LicenceType;
import jp.co.cyrera.backlog.entity.Payment;

public interface LicenceCalculateService {

    /**
     * ライセンスを新規契約するときに支払うアカウントの初期費用を計算する
     */
    @Deprecated
    int getInitialCosts(LicenceType type);

    /**
     * ライセンスを変更するときに支払うアカウントの初期費用を計算する
     */
    @Deprecated
    int getInitialCostsTo(LicenceType from, LicenceType to);

    /**
     * ライセンスの料金を計算する
     */
    int getPrice(LicenceType licenceType);

    /**
     * プラン変更した時の初回決済日を返す
     */
    @Deprecated
    Date getFirstCreditTransferDate(Licence licence);

    /**
     * 銀行振込による支払期日を返す
     */
    @Deprecated
    Date getDueDateForBankTransfer(Date firstCreditTransferDate);

    /**
     * フリーから有料プランに変更する場合の請求情報を計算する。
     */
    BillingInfo getFreeToFeeBilling(Date startsOn, LicenceType licenceType, Payment payment);

    /**
     * Same parameters and BillingInfo result as getFreeToFeeBilling.
     */
    BillingInfo getTrialToFeeBilling(Date startsOn, LicenceType licenceType, Payment payment);

    /**
     * 有料プランから別の有料プランに変更する場合の請求情報を計算する。
     */
    ChangePlanInfo getChangePlanBilling(Date startsOn, Date licenceDueDateFor, LicenceType from, LicenceType to,
                                        Payment payment, boolean isImmediate);

}
