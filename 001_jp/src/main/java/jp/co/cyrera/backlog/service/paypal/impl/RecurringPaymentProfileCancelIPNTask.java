/*
 * Handles a subscription cancel notice by closing the space. It stops if the space already has a
 * close request at the current time. Otherwise it pauses one second and loads the space's active
 * PayPal subscription. Only when that subscription's profile id equals the IPN's does it
 * invalidate the subscription, request the space's deletion and send both mails. Every early
 * return exits without any mail.
 */
package jp.co.cyrera.backlog.service.paypal.impl;

import java.util.HashMap;

import jp.co.cyrera.backlog.dao.LicenceChangeRequestDao;
import jp.co.cyrera.backlog.dao.PaypalSubscriptionDao;
import jp.co.cyrera.backlog.dto.DeleteSpaceEnquete;
import jp.co.cyrera.backlog.entity.LicenceChangeRequest;
import jp.co.cyrera.backlog.entity.PaypalSubscription;
import jp.co.cyrera.backlog.entity.Space;
import jp.co.cyrera.backlog.service.paypal.IPNTask;
import jp.co.cyrera.backlog.support.paypal.IPNHelper;
import jp.co.cyrera.backlog.support.paypal.IPNParams;
import jp.co.cyrera.backlog.util.ClockWrapper;

/**
 * 定期購読停止 IPN のタスク
 *
 */
public class RecurringPaymentProfileCancelIPNTask extends IPNTask {

  private LicenceChangeRequestDao licenceChangeRequestDao;
  private PaypalSubscriptionDao paypalSubscriptionDao;

  public void setLicenceChangeRequestDao(LicenceChangeRequestDao licenceChangeRequestDao) {
    this.licenceChangeRequestDao = licenceChangeRequestDao;
  }

  public void setPaypalSubscriptionDao(PaypalSubscriptionDao paypalSubscriptionDao) {
    this.paypalSubscriptionDao = paypalSubscriptionDao;
  }

  @Override
  public void execute(Space space, IPNParams params) {
    Integer spaceId = IPNHelper.decrypt(params.get("rp_invoice_id"));
    // ---------------------------
    // 解約リクエストの存在チェック
    // ---------------------------
    LicenceChangeRequest request = licenceChangeRequestDao.getCloseRequest(spaceId, ClockWrapper.now());
    // An existing close request means the space is already being closed, so nothing is changed and
    // no mail is sent.
    if (request != null) {
      // 解約リクエストがある場合は処理しない
      return;
    }
    // ---------------------------
    // Space ID から Paypal情報の取得
    // ---------------------------
    sleep(1);
    PaypalSubscription subscription = paypalSubscriptionDao.getByStatus(spaceId,
        PaypalSubscription.ProfileStatus.ACTIVE.get());
    String requestProfileId = params.getRecurringPaymentId();
    // With no active subscription, or one for a different profile, the task exits silently, so a
    // cancel notice for an older profile leaves the current one untouched.
    if (subscription == null || !subscription.getProfileId().equals(requestProfileId)) {
      // アクティブな PaypalSubscription 情報がない場合、または profile_id が一致しない場合は無視
      return;
    }
    // ---------------------------
    // サブスクリプション情報の無効化
    // ---------------------------
    subscription.setProfileStatus(PaypalSubscription.ProfileStatus.INVALIDATE.get());
    // The subscription is saved as invalidated before the space deletion is requested.
    paypalSubscriptionDao.update(subscription);
    // ---------------------------
    // スペース削除
    // ---------------------------
    DeleteSpaceEnquete enquete = new DeleteSpaceEnquete();
    Space targetSpace = getTargetSpace(spaceId);
    spaceService.requestDeleteSpace(targetSpace, enquete);
    // --------------------------
    // メール送信
    // --------------------------
    sendMail(targetSpace, params, new HashMap<String, Object>());
    // --------------------------
    // サポート通知メール送信
    // ---------------------------
    sendNoticeMail(targetSpace, params, "Paypal の購読停止にともないスペースを解約しました");
  }
}
