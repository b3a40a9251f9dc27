/*
 * Action that turns a trial space into a paid one in three steps. execute shows the form prefilled
 * with the space's licence and contact. confirm checks the chosen plan and either shows a
 * confirmation page or forwards to credit card entry. complete calls the space service to activate
 * the licence. Each step first requires licence-edit permission on the current space. Helper
 * getters compute when trial charging starts and the billing for moving from the trial to the
 * chosen plan.
 */
package jp.co.cyrera.backlog.webwork.space;

import com.opensymphony.xwork.Action;

import java.util.Date;

import jp.co.cyrera.backlog.dto.licence.AdditionalInfo;
import jp.co.cyrera.backlog.dto.licence.BillingInfo;
import jp.co.cyrera.backlog.entity.Licence;
import jp.co.cyrera.backlog.entity.LicenceType;
import jp.co.cyrera.backlog.entity.Payment;
import jp.co.cyrera.backlog.entity.Space;
import jp.co.cyrera.backlog.entity.SpaceContact;
import jp.co.cyrera.backlog.util.BillingUtil;
import jp.co.cyrera.backlog.webwork.tracking.LicenceActionMixin;

/**
 * スペースを正式登録するアクションクラス
 */
public class ActivateLicence extends AbstractLicenceAction implements LicenceActionMixin {
    private static final long serialVersionUID = -5075912073058322457L;

    public ActivateLicence() {
    }

    /**
     * トライアルの課金開始日をJSONフォーマットの文字列で返します。
     *
     * @return 課金開始日のJSON文字列（日付がない場合は空のJSON）
     */
    public String getStartedDateJson() {
        return toDateJson(getStartedDate());
    }

    /**
     * トライアルの課金開始日を返します。
     *
     * @return トライアルの課金開始日（トライアルでない場合はnull）
     */
    public Date getStartedDate() {
        final Space space = getCurrentSpace();
        Licence current = space.getLicence();
        // Only a space whose current licence has a trial gets a date. Otherwise the result is
        // null.
        if (!current.hasTrial()) {
            return null;
        }
        return BillingUtil.calcTrialChargedDate(current);
    }

    /**
     * トライアルから有料プランへ切り替える際の請求情報を返します。
     *
     * @return 請求情報（算出できない場合はnull）
     */
    public BillingInfo getBillingInfo() {
        final Date startedDate = getStartedDate();
        // Returns null unless the request bound a licence with both a plan and a payment, and the
        // space is on a trial.
        if (licence != null && licence.getLicenceTypeId() != null && licence.getPayment() != null && startedDate != null) {
            final LicenceType licenceType = licenceTypeService.getLicenceType(licence.getLicenceTypeId(), getCurrentSpace().getServiceType());
            final Payment payment = Payment.valueOf(licence.getPayment());
            // The billing is computed from the trial charge date, the plan resolved for the
            // space's service type, and the payment enum.
            return licenceCalculateService.getTrialToFeeBilling(startedDate, licenceType, payment);
        } else {
            return null;
        }
    }

    /**
     * [画面表示]<br>正式登録画面を表示します。
     */
    public String execute() throws Exception {
        final Space space = getCurrentSpace();

        // チェック：入力権限のチェック
        if (!authorizationService.canEditLicence(getLoginUser(), space)) {
            // スペースオーナーでないユーザがアクセス
            log.info("スペースオーナーでないユーザが正式登録しようとしました [user.id=" + getLoginUserId() + "]");
            return "error.notfound";
        }

        // Prefills the form with the stored licence and contact, overwriting anything bound from
        // the request.
        this.licence = space.getLicence();
        this.spaceContact = space.getSpaceContact();

        // カレントプロジェクト情報をクリア
        clearCurrentProject();

        return Action.SUCCESS;
    }

    /**
     * [確認画面表示]<br>スペースプランの正式登録入力の確認画面を表示します。
     */
    public String confirm() throws Exception {
        final Space space = getCurrentSpace();

        // チェック：入力権限のチェック
        if (!authorizationService.canEditLicence(getLoginUser(), space)) {
            // スペースオーナーでないユーザがアクセス
            log.info("スペースオーナーでないユーザが正式登録しようとしました [user.id=" + getLoginUserId() + "]");
            return "error.notfound";
        }

        // チェック：スペースプランを変更できないプランに移動しようとしていないか
        if (!canChangeLicence()) {
            // INPUT redisplays the form with the field error that canChangeLicence added.
            return Action.INPUT;
        }

        // 画面遷移前のスペースプランを保持
        storeTrialLicenceTypeIdToSession(this, space.getLicence().getLicenceTypeId());

        // クレジットカード
        if (toPayment().isCreditCard()) {
            // クレジットカード入力フォームに遷移する
            swapParams().put("changeType", "2");
            // The plan from before the change was stored in the session just above, before this
            // branch, so the credit card flow has it too. changeType is added to a copy of the
            // request parameters before the credit card chain result is returned.
            return CREDICTCARD_CHAIN;
        }

        // カレントプロジェクト情報をクリア
        clearCurrentProject();

        return Action.SUCCESS;
    }

    /**
     * [完了]<br>正式登録を行います。
     */
    public String complete() throws Exception {
        final Space space = getCurrentSpace();

        // チェック：入力権限のチェック
        if (!authorizationService.canEditLicence(getLoginUser(), space)) {
            // スペースオーナーでないユーザがアクセス
            log.info("スペースオーナーでないユーザが正式登録しようとしました [user.id=" + getLoginUserId() + "]");
            return "error.notfound";
        }

        // チェック：スペースプランを変更できないプランに移動しようとしていないか
        if (!canChangeLicence()) {
            return Action.INPUT;
        }

        // The remarks and any PayPal or PayGate subscription ids from the request go to the
        // service as additional info.
        AdditionalInfo info = new AdditionalInfo();

        info.setRemarks(getRemarks());
        info.setPaypalSubcriptionId(getPaypalSubscriptionId());
        info.setPaygateSubscriptionId(getPaygateSubscriptionId());

        SpaceContact contact = getSpaceContact();
        if (!needValidate()) {
            // When needValidate is false, the submitted contact is replaced by the placeholder
            // contact.
            contact = createDummyContact();
        }

        // The space, the requested licence, the chosen contact and the extra info go to the
        // service in one call.
        spaceService.activateLicence(space, licence, contact, info);

        // カレントプロジェクト情報をクリア
        clearCurrentProject();

        // A PayGate subscription id leads to the creditcard result. Without one, the normal
        // success result is used.
        if (getPaygateSubscriptionId() == null) {
            return Action.SUCCESS;
        }
        return "creditcard";
    }

    /**
     * スペースプランを変更できないプランに移動しようとしていないかを判定します。
     *
     * @return 変更できる場合はtrue、変更できない場合はfalse
     */
    private boolean canChangeLicence() {
        // 変更後のスペースプラン
        newLicenceType = licenceTypeService.getLicenceType(licence.getLicenceTypeId(), getCurrentSpace().getServiceType());

        // スペースプランを変更できないプランに移動しようとしている場合はエラー
        if (!canChangeLicence(newLicenceType)) {
            // The error is attached to the licenceTypeId field, and newLicenceType stays set, so
            // getNewLicenceType still returns the refused plan.
            addFieldError("licenceTypeId", getText("err.required.licence.licenceTypeId"));
            return false;
        }
        return true;
    }

    /**
     * 指定のスペースプランに変更可能かを判定します。
     *
     * @return 指定のスペースプランに変更できる場合はtrue、そうでない場合（変更できない場合）はfalse
     */
    public boolean canChangeLicence(LicenceType to) {
        final Space space = getCurrentSpace();
        // The decision rests entirely on the space service's rule for which target plans are
        // allowed.
        if (!spaceService.canChangeLicenceTo(space, to)) {
            return false;
        }

        return true;
    }

    /**
     * 現在のスペースのスペースプランを返します。
     */
    @Override
    public LicenceType getCurrentLicenceType() {
        // Overrides the base getter: it looks up the plan from the stored licence on every call
        // instead of reading the field.
        final Space space = getCurrentSpace();
        return licenceTypeService.getLicenceType(space.getLicence().getLicenceTypeId(), space.getServiceType());
    }
}
