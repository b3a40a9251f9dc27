/*
 * Shared state and helpers for licence (space plan) actions, built on the payment action base. It
 * carries the requested licence and remarks bound from the request. It also holds the current and
 * target plan types, which subclasses fill in, and the licence services injected through setters.
 * Helpers format a date as a year/month/day JSON object in the user's time zone and derive the
 * registration and start dates from ClockWrapper. They also decide, from the requested payment and
 * the space's service type, whether contact details must be validated or replaced by a placeholder
 * contact.
 */
package jp.co.cyrera.backlog.webwork.space;

import java.util.Calendar;
import java.util.Date;

import jp.co.cyrera.backlog.entity.Licence;
import jp.co.cyrera.backlog.entity.LicenceType;
import jp.co.cyrera.backlog.entity.Payment;
import jp.co.cyrera.backlog.entity.Space;
import jp.co.cyrera.backlog.entity.SpaceContact;
import jp.co.cyrera.backlog.multilang.LocaleContext;
import jp.co.cyrera.backlog.service.LicenceCalculateService;
import jp.co.cyrera.backlog.service.LicenceTypeService;
import jp.co.cyrera.backlog.util.BillingUtil;
import jp.co.cyrera.backlog.util.ClockWrapper;
import jp.co.cyrera.backlog.util.LocaleUtil;
import jp.co.cyrera.backlog.webwork.annotations.RequestParam;

import org.apache.commons.lang.time.DateUtils;

public abstract class AbstractLicenceAction extends AbstractPaymentAction {
	private static final long serialVersionUID = 3568791414655686750L;
	/**
	 * month is filled from Calendar.MONTH, which counts from zero.
	 */
	private static final String DATE_JSON_FORMAT = "{\"year\":%d,\"month\":%d,\"day\":%d}";

	public static final String SESSION_KEY_UPDATED = "EditLicence_UPDATED";
	public static final String SESSION_KEY_LICENCE_CHANGED = "EditLicence_LICENCE_CHANGED";
	public static final String SESSION_KEY_LICENCE_CHANGED_FREE_TO_FEE = "EditLicence_LICENCE_CHANGED_FREE_TO_FEE";
	public static final String RESULT_IS_FREE = "isFree";

	protected LicenceTypeService licenceTypeService;
	protected LicenceCalculateService licenceCalculateService;

	public void setLicenceTypeService(LicenceTypeService licenceTypeService) {
		this.licenceTypeService = licenceTypeService;
	}

	public void setLicenceCalculateService(
			LicenceCalculateService licenceCalculateService) {
		this.licenceCalculateService = licenceCalculateService;
	}

	private String remarks;

	public String getRemarks() {
		return remarks;
	}

	@RequestParam
	public void setRemarks(String remarks) {
		this.remarks = remarks;
	}

	protected Licence licence;

	public Licence getLicence() {
		return licence;
	}

	@RequestParam
	public void setLicence(Licence licence) {
		this.licence = licence;
	}

	/**
	 * This class never assigns this field. Subclasses assign it or override the getter.
	 */
	protected LicenceType currentLicenceType;

	/**
	 * 現在のスペースプランを返します。
	 * @return 現在のスペースプラン
	 */
	public LicenceType getCurrentLicenceType() {
		return currentLicenceType;
	}

	/**
	 * Assigned by subclasses; ActivateLicence sets it while it checks the requested plan.
	 */
	protected LicenceType newLicenceType;

	/**
	 * 変更後のスペースプランを返します。
	 * @return 変更後のスペースプラン
	 */
	public LicenceType getNewLicenceType() {
		return newLicenceType;
	}

	protected String toDateJson(Date date) {
		// A null date yields an empty JSON object instead of null.
		if (date == null) {
			return "{}";
		}

		LocaleContext localeContext = LocaleUtil.createLocaleContext(getCurrentSpace(), getLoginUser(), true);
		// The instant is shifted into the locale context's time zone before it is split into
		// fields, so the day matches the user's local calendar.
		Date localDate = localeContext.shiftTimeZone(date);

		Calendar cal = Calendar.getInstance();
		cal.setTime(localDate);

		// For example, a shifted date of March 5 produces month 2 and day 5.
		return String.format(DATE_JSON_FORMAT, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE));
	}

	/**
	 * 登録日を返します。
	 * @return 登録日
	 */
	public Date getRegisterDate() {
		return ClockWrapper.now();
	}

	/**
	 * 開始日（登録日の翌日）を返します。
	 * @return 開始日
	 */
	public Date getStartDate() {
		// Adds one day to the current clock time and truncates it to midnight, so 15:30 today
		// becomes 00:00 tomorrow.
		return DateUtils.truncate(DateUtils.addDays(ClockWrapper.now(), 1), Calendar.DATE);
	}

	public boolean isFormerPlan() {
		Space space = getCurrentSpace();
		// Looks up the plan type of the space's current licence for its service type, and lets
		// BillingUtil classify it.
		return BillingUtil.isFormerPlan(licenceTypeService.getLicenceType(space.getLicence().getLicenceTypeId(), space.getServiceType()));
	}

	public final boolean isValidPayment() {
		Space space = getCurrentSpace();
		// Checks the requested licence's payment, so licence must already be bound from the
		// request.
		return BillingUtil.isValidPayment(licence.getPayment(), space.getServiceType());
	}

	public final Payment toPayment() {
		return Payment.valueOf(licence.getPayment());
	}

	public final Payment toCurrentSpacePayment() {
		return Payment.valueOf(getCurrentSpace().getLicence().getPayment());
	}

	/**
	 * Domestic spaces always need validation. Overseas spaces need it only under the China service
	 * type with China banking payment. All other overseas cases skip it.
	 */
	public final boolean needValidate() {
		if (!isOverseas()) {
			return true;
		}
		if (getCurrentSpace().getServiceType().isChina()) {
			return toPayment().isBankingForChina();
		}
		return false;
	}

	/**
	 * Placeholder contact used when needValidate is false. Every text field is set to no data, and
	 * the zipcode is six zeros overseas and seven zeros for domestic spaces.
	 */
	protected final SpaceContact createDummyContact() {
		SpaceContact dummy = new SpaceContact();
		dummy.setName("no data");
		dummy.setKana("no data");
		dummy.setPerson("no data");
		dummy.setMailAddress("no data");
		dummy.setTel("no data");
		if (isOverseas()) {
			dummy.setZipcode("000000");
		} else {
			dummy.setZipcode("0000000");
		}
		dummy.setPrefName("no data");
		dummy.setAddress("no data");
		return dummy;
	}
}
