/*
 * Confirms the payment of an upgrade difference. It reads space_id and amount from the IPN's JSON
 * custom field, then looks for a matching upgrade billing and confirms it, trying up to three
 * times. On success it sends the result mail and a support notice; otherwise it sends a not-found
 * notice. The space argument is not used, because the target space always comes from custom.
 */
package jp.co.cyrera.backlog.service.paypal.impl;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import jp.co.cyrera.backlog.entity.Billing;
import jp.co.cyrera.backlog.entity.Space;
import jp.co.cyrera.backlog.support.paypal.IPNParams;

import org.json.JSONException;
import org.json.JSONObject;

public class CartIPNTask extends AbstractBillingTask {

  @Override
  public void execute(Space space, IPNParams params) {
    int retry = 0;
    boolean updated = false;
    int amount = 0;
    // --------------------------
    // custom 情報のデコード
    // --------------------------
    JSONObject custom = params.getCustomAsJson();
    // If space_id is missing, getInt throws an unchecked exception, so execute ends before any
    // billing lookup or mail.
    int spaceId = getInt(custom, "space_id");
    // スペース情報の取得
    Space targetSpace = getTargetSpace(spaceId);
    // ---------------------------
    // 請求情報の更新
    // ---------------------------
    try {
      // A missing amount jumps to the catch block with updated still false. That case sends two
      // notices: the failure notice and then the not-found notice.
      amount = custom.getInt("amount");
      Date payDate = params.getAsDate("payment_date");
      // 請求情報の検索
      do {
        // Trace when nothing matches: try 1 sleeps 1s, try 2 sleeps 2s, try 3 sleeps 3s, and then
        // the loop ends with retry at 3.
        updated = doUpdate(params, spaceId, amount, payDate);
        retry++;
        if (!updated) {
          // max 3秒
          sleep(retry);
        }
      } while (!updated && retry < 3);
    } catch (JSONException e) {
      // 更新差額の情報が取得できない
      sendNoticeMail(targetSpace, params, "更新差額の更新処理に失敗しました" + e.getMessage());
    }

    if (!updated) {
      // 差額の請求情報が見つからない
      // -> not found メール送信
      sendNoticeMail(targetSpace, params, "更新差額のデータがみつかりませんでした");
    } else {
      // --------------------------
      // メール送信
      // --------------------------
      Map<String, Object> result = new HashMap<String, Object>();
      // The amount sent in the mail is the JSON amount, not a figure read from the Billing record.
      result.put("amount", amount);
      sendMail(targetSpace, params, result);
      // --------------------------
      // サポート通知メール送信
      // ---------------------------
      sendNoticeMail(targetSpace, params, "更新差額の入金を確定しました");
    }
  }

  /**
   * JSONObject から数値項目を取得します。
   */
  int getInt(JSONObject object, String key) {
    try {
      return object.getInt(key);
    } catch (JSONException e) {
      log.error("JSON オブジェクト内に " + key + " が見つかりませんでした。 " + e.getMessage());
      // Logs the missing key, then rethrows the exception as unchecked so callers need not handle
      // JSONException.
      throw new RuntimeException(e);
    }
  }

  /**
   * Returns false only when the DAO finds no upgrade billing for this space, amount and date; it
   * returns true after confirming one.
   */
  private boolean doUpdate(IPNParams params, int spaceId, int amount, Date payDate) {
    // 請求情報の検索
    Billing billing = billingDao.getUpgradeBilling(spaceId, amount, payDate);
    if (billing == null) {
      return false;
    }
    // 対象の請求情報を更新
    confirmBilling(billing, params, payDate);
    return true;
  }
}
