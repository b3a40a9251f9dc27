/*
 * Changes a space's licence plan in three steps. editPlan shows the form, and editPlanConfirm
 * validates the chosen plan. Confirm then either shows the confirm page or chains card-paid
 * upgrades to card payment. editPlanComplete repeats the checks and applies the change through
 * spaceService.changePlan. The complete step stores the flags EditLicence_UPDATED and
 * EditLicence_LICENCE_CHANGED in the session. The next editPlan reads them into updated and
 * licenceChanged and removes them, so they appear once. currentLicenceType and newLicenceType are
 * set only in the confirm and complete steps. getChangePlanInfo, getWarningKey and isUpgradePlan
 * read them, so they depend on one of those steps having run.
 */
package jp.co.cyrera.backlog.webwork.space;

import com.opensymphony.xwork.ActionContext;

import java.util.Date;

import jp.co.cyrera.backlog.dto.licence.AdditionalInfo;
import jp.co.cyrera.backlog.dto.licence.ChangePlanInfo;
import jp.co.cyrera.backlog.entity.Licence;
import jp.co.cyrera.backlog.entity.Payment;
import jp.co.cyrera.backlog.entity.Space;
import jp.co.cyrera.backlog.service.BillingService;
import jp.co.cyrera.backlog.util.BillingUtil;
import jp.co.cyrera.backlog.webwork.annotations.RequestParam;
import jp.co.cyrera.backlog.webwork.tracking.LicenceActionMixin;

import lombok.Getter;
import lombok.Setter;

public class EditPlan extends AbstractLicenceAction implements
		LicenceActionMixin {

	private static final long serialVersionUID = 8047456188441395148L;

	@Setter
	protected BillingService billingService;

	/**
	 * The request may set this, but editPlan overwrites it with the session flag.
	 */
	@Getter
	private Boolean updated;
	/**
	 * Set only by editPlan from the session, so it is null when no flag was stored.
	 */
	private Boolean licenceChanged;

	@RequestParam
	public void setUpdated(Boolean updated) {
		this.updated = updated;
	}

	public Boolean getLicenceChanged() {
		return licenceChanged;
	}

	public String getExpiredDateJson() {
		return toDateJson(getExpiredDate());
	}

	public String getStartedDateJson() {
		return toDateJson(getCurrentSpace().getLicence().getStartedOn());
	}

	/**
	 * Computed by the billing service for the current space; both getChangePlanInfo and the JSON
	 * getter use it.
	 */
	private Date getExpiredDate() {
		return billingService.getExpiredDate(getCurrentSpace());
	}

	/**
	 * プラン変更による料金計算(差額取得)
	 * @return ライセンスが指定されていない場合はnull
	 */
	public ChangePlanInfo getChangePlanInfo() {
		// Returns null until a licence with a type id has been submitted. The start date is
		// derived from the current licence, and the payment method is the current one, not a new
		// one.
		if (licence != null && licence.getLicenceTypeId() != null) {
			Licence current = getCurrentSpace().getLicence();
			Date startedOn = BillingUtil.calcChangeStartedOn(current);
			Payment payment = Payment.valueOf(current.getPayment());
			Date expiredOn = getExpiredDate();

			return licenceCalculateService.getChangePlanBilling(startedOn,
					expiredOn, currentLicenceType, newLicenceType, payment,
					needCalcDifference());
		} else {
			return null;
		}
	}

	/**
	 * 指定したプランがスタンダードプランかどうかを返します。
	 * 
	 * @param id
	 * @return
	 */
	private Boolean isStandardPlan(final Integer id) {
		// Inclusive range, so 41 and 46 match while 40 and 47 do not.
		return 41 <= id && id <= 46;
	}

	/**
	 * 指定したプランがスタータープランかどうかを返します。
	 * 
	 * @param id
	 * @return
	 */
	private Boolean isStarterPlan(final Integer id) {
		// Inclusive range from 21 to 26.
		return 21 <= id && id <= 26;
	}

	/**
	 * 現在のプランから変更後のプランに変更した場合に、ユーザに対して警告を出す必要があるかどうかを調べます。
	 * プレミアム→スタンダード、プレミアム→スターター、スタンダード→スターター のときのみ
	 * 警告メッセージのキーを返します。
	 * 
	 * @return 必要であれば文字列、必要なければnull
	 */
	public String getWarningKey() {
		if (BillingUtil.isUpgrade(currentLicenceType, newLicenceType)) {
			// アップグレードの場合も警告を表示しない。
			return null;
		}

		final Integer from = currentLicenceType.getId();
		final Integer to = newLicenceType.getId();
		// Examples: from 52 to 43 gives premium_to_standard, and from 52 to 23 gives
		// premium_to_starter. From 52 to any other id falls through to the check below and returns
		// null there.
		if (from >= 50) {
			// プレミアムプラン
			if (isStandardPlan(to)) {
				return "msg.licence.edit.warn.premium_to_standard";
			}
			if (isStarterPlan(to)) {
				return "msg.licence.edit.warn.premium_to_starter";
			}
		}
		// Here this is reached only when from is at least 40 and the target is a starter id, so
		// effectively from 40 to 49. For example, from 45 to 23 gives standard_to_starter, while
		// from 45 to 42 returns null.
		if (from >= 40 && isStarterPlan(to)) {
			// スタンダードプラン
			return "msg.licence.edit.warn.standard_to_starter";
		}

		return null;
	}

	/**
	 * 差額計算するかどうか
	 * 
	 * @return
	 */
	public boolean needCalcDifference() {
		return billingService.needCalcDifference(getCurrentSpace());
	}

	/**
	 * ダウングレード申請があるかどうか
	 * 
	 * @return
	 */
	public boolean hasDowngradeRequest() {
		return billingService.getDowngradeRequest(getCurrentSpace()) != null;
	}

	/**
	 * クレジットカード支払いかどうか
	 * 
	 * @return
	 */
	public boolean isCreditCardPayment() {
		Space space = getCurrentSpace();
		Payment payment = Payment.valueOf(space.getLicence().getPayment());
		return payment.isCreditCard();
	}

	/**
	 * 新しく選択しているライセンスタイプがアップグレードかどうかを返します。
	 * 
	 * @return
	 */
	public boolean isUpgradePlan() {
		return BillingUtil.isUpgrade(currentLicenceType, newLicenceType);
	}

	/**
	 * ライセンス(契約プラン) 初期表示
	 * 
	 * @return
	 * @throws Exception
	 */
	public String editPlan() throws Exception {
		if (!authorizationService.canEditLicence(getLoginUser(),
				getCurrentSpace())) {
			log.info("スペースオーナーでないユーザがライセンス(プラン)・連絡先情報を編集しようとしました [user.id="
					+ getLoginUserId() + "]");
			return "error.notfound";
		}

		// The flags are read and then removed, so the completion message shows only on the first
		// display after a change.
		updated = (Boolean) ActionContext.getContext().getSession()
				.get("EditLicence_UPDATED");
		licenceChanged = (Boolean) ActionContext.getContext().getSession()
				.get("EditLicence_LICENCE_CHANGED");

		ActionContext.getContext().getSession().remove("EditLicence_UPDATED");
		ActionContext.getContext().getSession()
				.remove("EditLicence_LICENCE_CHANGED");

		// The space is reloaded by id through spaceService rather than taken from getCurrentSpace.
		Space space = spaceService.getSpace(getCurrentSpaceId());
		licence = space.getLicence();
		spaceContact = space.getSpaceContact();

		// Free licences get the "isFree" result and skip clearCurrentProject.
		if (licence.isFreeLicence()) {
			return "isFree";
		}
		clearCurrentProject();
		return SUCCESS;
	}

	/**
	 * 契約概要 編集フォーム（確認画面のメソッド）
	 * 
	 * @return
	 * @throws Exception
	 */
	public String editPlanConfirm() throws Exception {
		Space space = getCurrentSpace();
		if (!authorizationService.canEditLicence(getLoginUser(), space)) {
			log.info("スペースオーナーでないユーザがライセンス(プラン)を変更しようとしました [user.id="
					+ getLoginUserId() + "]");
			return "error.notfound";
		}

		// ライセンスタイプの取得
		currentLicenceType = licenceTypeService.getLicenceType(space
				.getLicence().getLicenceTypeId(), space.getServiceType());
		newLicenceType = licenceTypeService.getLicenceType(licence
				.getLicenceTypeId(), space.getServiceType());

		if (!spaceService.canChangeLicenceTo(getCurrentSpace(), newLicenceType)) {
			addFieldError("licenceTypeId", getText("err.required.licence.licenceTypeId"));
			return INPUT;
		}

		if (currentLicenceType.getId().equals(newLicenceType.getId())) {
			addFieldError("licenceTypeId", getText("msg.licence.change.different.plan"));
			return INPUT;
		}

		// A pending downgrade request sends the user back to the form, with no field error added
		// here.
		if (hasDowngradeRequest()) {
			return INPUT;
		}

		// Both ids are passed to storeCurrentLicenceTypeIdToSession before branching, so the
		// card-payment chain receives them too.
		storeCurrentLicenceTypeIdToSession(this, currentLicenceType.getId(),
				newLicenceType.getId());
		// Only an upgrade paid by credit card chains on, with changeType "3" placed into
		// swapParams for the next action.
		if (isCreditCardPayment() && isUpgradePlan()) {
			// クレジットカード支払いのアップグレードの場合はクレジットカード決済へチェーンする。
			swapParams().put("changeType", "3");
			return "creditcardChain";
		} else {
			clearCurrentProject();
			return SUCCESS;
		}
	}

	/**
	 * 契約概要 変更
	 * 
	 * @return
	 * @throws Exception
	 */
	public String editPlanComplete() throws Exception {
		Space space = getCurrentSpace();
		if (!authorizationService.canEditLicence(getLoginUser(), space)) {
			log.info("スペースオーナーでないユーザがライセンス(プラン)を変更しようとしました [user.id="
					+ getLoginUserId() + "]");
			return "error.notfound";
		}

		// ライセンスタイプの取得
		currentLicenceType = licenceTypeService.getLicenceType(space
				.getLicence().getLicenceTypeId(), space.getServiceType());
		newLicenceType = licenceTypeService.getLicenceType(licence
				.getLicenceTypeId(), space.getServiceType());

		// The same checks as the confirm step are repeated because this step runs in its own
		// request and cannot rely on the earlier checks.
		if (!spaceService.canChangeLicenceTo(getCurrentSpace(), newLicenceType)) {
			addFieldError("licenceTypeId", getText("err.required.licence.licenceTypeId"));
			return INPUT;
		}

		if (currentLicenceType.getId().equals(newLicenceType.getId())) {
			addFieldError("licenceTypeId", getText("msg.licence.change.different.plan"));
			return INPUT;
		}

		if (hasDowngradeRequest()) {
			return INPUT;
		}

		// The remarks and both subscription ids travel to changePlan in one AdditionalInfo.
		AdditionalInfo info = new AdditionalInfo();
		info.setRemarks(getRemarks());
		info.setPaypalSubcriptionId(getPaypalSubscriptionId());
		info.setPaygateSubscriptionId(getPaygateSubscriptionId());
		spaceService.changePlan(getCurrentSpace(), licence, info);

		ActionContext.getContext().getSession().put("EditLicence_UPDATED", Boolean.TRUE);
		if (!currentLicenceType.getId().equals(newLicenceType.getId())) {
			ActionContext.getContext().getSession().put("EditLicence_LICENCE_CHANGED", Boolean.TRUE);
		}

		// With a paygate subscription id the result is "creditcard", and clearCurrentProject is
		// not called on that path.
		if (getPaygateSubscriptionId() != null) {
			return "creditcard";
		} else {
			clearCurrentProject();
			return SUCCESS;
		}
	}
}
