package jp.co.cyrera.backlog.service;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Map;

import jp.co.cyrera.backlog.dto.licence.ChangePlanInfo;
import jp.co.cyrera.backlog.dto.licence.PaymentDetail;
import jp.co.cyrera.backlog.entity.Billing;
import jp.co.cyrera.backlog.entity.LicenceChangeRequest;
import jp.co.cyrera.backlog.entity.LicenceType;
import jp.co.cyrera.backlog.entity.PaymentChangeRequest;
import jp.co.cyrera.backlog.entity.Space;

import org.apache.commons.httpclient.HttpException;

/**
 * 請求サービスを提供するクラスです。
 * 
 */
public interface BillingService {

	/**
	 * Fixed limit of 24. It is a constant so implementations and callers share the same value.
	 */
	public static final int HISTORY_LIMIT = 24;

	/**
	 * 対象スペースの請求履歴一覧を取得します。
	 * 
	 * @space 請求履歴を取得するスペース
	 */
	public List<Billing> getPaymentHistory(Space space);

	/**
	 * 最も近い請求開始日の請求情報を取得します。
	 * 
	 * @space 請求情報を取得するスペース
	 */
	public Billing getLatestBilling(Space space);

	/**
	 * 例外を投げない使い方用の最も近い請求開始日の請求情報を取得します。
	 * 
	 * @space 請求情報を取得するスペース
	 */
	public Billing getBillingByDate(Space space, Date billingDate);

	/**
	 * 前回の確定請求がである場合に差額を計算するか否かを返します。
	 * 
	 * @space 差額を計算するか否かを判定するスペース
	 */
	public boolean needCalcDifference(Space space);

	/**
	 * 現在の契約が更新された請求(next payment)であるか否か。
	 * 
	 * @space 判定を行う契約が存在するスペース
	 */
	public boolean hasRenewBilling(Space space);

	/**
	 * 来月の請求情報を取得します。
	 * 
	 * @space 来月の請求情報を取得するスペース。
	 */
	public PaymentChangeRequest getPaymentChangeRequest(Space space);

	/**
	 * 現在の請求情報をマップとして取得します。替わりの来月の請求情報があるかも同時に確認します。
	 * 
	 * @space 現在の請求情報を取得するスペース。
	 */
	public Map<Integer, Billing> getNextPaymentMap(Space space);

	/**
	 * 試用終了日を取得します。
	 * 
	 * @space 試用終了日を取得するスペース。
	 */
	public Date getExpiredDate(Space space);

	/**
	 * Takes the same space argument as getExpiredDate above.
	 */
	public Date getPaidExpiredDate(Space space);

	/**
	 * 初期請求を作成します。
	 * 
	 * @space 対象のスペース
	 * @billingDate 請求日
	 * @licenceType ライセンスタイプ
	 * @detail ライセンス詳細
	 */
	public Billing saveInitialBilling(Space space, Date billingDate, LicenceType licenceType, PaymentDetail detail);

	/**
	 * 試用中の請求を作成します。
	 * 
	 * @space 対象のスペース
	 * @billingDate 請求日
	 * @licenceType ライセンスタイプ
	 * @detail ライセンス詳細
	 */
	public Billing saveTrialBilling(Space space, Date billingDate, LicenceType licenceType, PaymentDetail detail);

	/**
	 * プランの変更を行います。
	 * 
	 * @space 対象のスペース
	 * @billingDate 請求日
	 * @fromType 変更前ライセンスタイプ
	 * @toType 変更後ライセンスタイプ
	 * @detail ライセンス詳細
	 */
	public ChangePlanInfo saveChangePlanBilling(Space space, Date billingDate, LicenceType fromType,
			LicenceType toType, PaymentDetail detail);

	/**
	 * Paygate決済にて次回請求を作成します。
	 * 
	 * @space 対象のスペース
	 * @detail ライセンス詳細
	 * @billingId 請求ID
	 */
	public void savePaygateNextPayment(Space space, PaymentDetail detail, Integer billingId);

	/**
	 * ダウングレード申請を生成します。
	 * 
	 * @space ダウングレードするスペース
	 */
	public LicenceChangeRequest getDowngradeRequest(Space space);

	/**
	 * 請求情報の初期化を行います。
	 * LicenceType.NormalLegacyの場合のみnormalLegacy2に変更します。
	 * 使うな!
	 * 
	 * @space 変更を行うスペース
	 */
	public void invalidateBilling(Space space, boolean isFreePlan);

	/**
	 * confirmBillingId is the same id that the quotation, invoice and receipt outputs below take.
	 */
	public Billing getConfirmedBilling(Space space, Integer confirmBillingId);

	/**
	 * 請求ID毎の見積書ファイルを出力します。
	 */
	public void outputQuotation(Integer confirmBillingId, String encode) throws HttpException, IOException;

	/**
	 * 請求ID毎の請求書ファイルを出力します。
	 */
	public void outputInvoice(Integer confirmBillingId, String encode) throws HttpException, IOException;

	/**
	 * 請求ID毎の領収書ファイルを出力します。
	 */
	public void outputReceipt(Integer confirmBillingId, String encode) throws HttpException, IOException;

	/**
	 * Looks up a billing by id alone, with no space, unlike most methods here.
	 */
	public Billing getBilling(Integer bilingId);

}
