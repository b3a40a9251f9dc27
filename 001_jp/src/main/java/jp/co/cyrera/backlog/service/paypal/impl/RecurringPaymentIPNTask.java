/*
 * Confirms a recurring subscription payment. It decodes the space id from rp_invoice_id and
 * converts the paid amount to an integer. It then searches for the subscription billing by space,
 * amount, profile id and pay date. If one is found, it is confirmed and both mails are sent;
 * otherwise only a not-found notice goes out.
 */
package jp.co.cyrera.backlog.service.paypal.impl;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import jp.co.cyrera.backlog.entity.Billing;
import jp.co.cyrera.backlog.entity.Space;
import jp.co.cyrera.backlog.support.paypal.IPNHelper;
import jp.co.cyrera.backlog.support.paypal.IPNParams;

/**
 * 定期購読請求 IPN のタスク
 *
 */
public class RecurringPaymentIPNTask extends AbstractBillingTask {

  @Override
  public void execute(Space space, IPNParams params) {
    // ---------------------------
    // スペース ID の取得
    // ---------------------------
    Integer spaceId = IPNHelper.decrypt(params.get("rp_invoice_id"));
    // ---------------------------
    // 請求情報の更新
    // ---------------------------
    String profileId = params.getRecurringPaymentId();
    // 支払日
    Date payDate = params.getAsDate("payment_date");
    // 支払金額
    Integer amount = getAmount(params);
    // 請求情報の検索
    Billing billing = billingDao.getSubscriptionBilling(spaceId, amount, profileId, payDate);
    // スペース情報の取得
    Space targetSpace = getTargetSpace(spaceId);

    // A missing billing ends the task here, with no confirmation and no result mail.
    if (billing == null) {
      // 見つからない
      sendNoticeMail(targetSpace, params, "定期購読の課金情報が見つかりませんでした");
      return;
    }
    // 対象の請求情報を更新
    confirmBilling(billing, params, payDate);
    // --------------------------
    // メール送信
    // --------------------------
    Map<String, Object> result = new HashMap<String, Object>();
    result.put("amount", amount);
    sendMail(targetSpace, params, result);
    // --------------------------
    // サポート通知メール送信
    // ---------------------------
    sendNoticeMail(targetSpace, params, "定期購読の入金を確認しました");
  }

  /**
   * 支払金額を通貨に応じた整数に変換します。
   */
  Integer getAmount(IPNParams params) {
    // 支払金額の取得
    BigDecimal number = (BigDecimal) params.getAsNumber("amount");
    // 通貨コード取得
    String code = params.get("currency_code");
    // 日本円系
    if ("JPY".equalsIgnoreCase(code) || "YEN".equalsIgnoreCase(code)) {
      // For yen the amount is used as is, with any fraction dropped: 1000 gives 1000.
      return number.intValue();
    }
    // それ以外は、小数点を 2 桁右に移した整数に変換
    return number.movePointRight(2).intValue();
  }
}
