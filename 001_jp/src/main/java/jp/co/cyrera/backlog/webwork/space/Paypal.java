/*
 * Drives the PayPal Express Checkout round trip for licence and payment changes. redirect stores a
 * ParamHolder (change type, licence type, payment, remarks and any CSRF token) in the HTTP session
 * under a random key. prepare, called by Ajax with that key, takes the holder out, runs the
 * prepare task to get a PayPal token, stores the holder again under a key built from that token,
 * and answers with the checkout URL. When PayPal returns with the token, success or cancel removes
 * the holder and builds a redirect to the completion or edit page; success first runs the success
 * task. handleIPN processes PayPal's notifications on a separate path.
 */
package jp.co.cyrera.backlog.webwork.space;

import com.opensymphony.util.GUID;
import com.opensymphony.webwork.ServletActionContext;
import com.opensymphony.xwork.ActionContext;

import java.io.Serializable;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.cyrera.backlog.entity.Space;
import jp.co.cyrera.backlog.service.BillingService;
import jp.co.cyrera.backlog.service.PaypalService;
import jp.co.cyrera.backlog.service.paypal.IPNTaskFactory;
import jp.co.cyrera.backlog.support.paypal.IPNParams;
import jp.co.cyrera.backlog.support.paypal.PaypalResource;
import jp.co.cyrera.backlog.util.CSRFTokenHelper;
import jp.co.cyrera.backlog.webwork.annotations.RequestParam;
import jp.co.cyrera.backlog.webwork.helper.AjaxHelper;

import org.apache.commons.lang.StringUtils;

public class Paypal extends AbstractLicenceAction {
	private static final long serialVersionUID = -2108680971399634527L;

	PaypalService paypalService;
	BillingService billingService;
	IPNTaskFactory ipnTaskFactory;

	private String token;
	private String payerID;
	private String redirectUrl;
	private String redirectParams;

	private String paypalSessionToken;

	private int changeType;

	public void setPaypalService(final PaypalService paypalService) {
		this.paypalService = paypalService;
	}

	public void setBillingService(final BillingService billingService) {
		this.billingService = billingService;
	}

	public void setIpnTaskFactory(final IPNTaskFactory ipnTaskFactory) {
		this.ipnTaskFactory = ipnTaskFactory;
	}

	public String getToken() {
		return token;
	}

	@RequestParam
	public void setToken(final String token) {
		this.token = token;
	}

	public String getPayerID() {
		return payerID;
	}

	@RequestParam(name = "PayerID")
	public void setPayerID(final String payerID) {
		this.payerID = payerID;
	}

	public String getRedirectUrl() {
		return redirectUrl;
	}

	public String getRedirectParams() {
		return redirectParams;
	}

	public String getPaypalSessionToken() {
		return paypalSessionToken;
	}

	@RequestParam
	public void setPaypalSessionToken(final String paypalSessionToken) {
		this.paypalSessionToken = paypalSessionToken;
	}

	/**
	 * Builds every session key this action uses; because prepare keys the holder by PayPal's
	 * token, success and cancel can find it from the token request parameter alone.
	 */
	private String toSessionToken(final String value) {
		return "PAYPAL_SESSION_" + value;
	}

	@RequestParam
	public void setChangeType(final int changeType) {
		this.changeType = changeType;
	}

	public int getChangeType() {
		return changeType;
	}

	public boolean isChangePayment() {
		return ChangeType.isChangePayment(changeType);
	}

	/**
	 * The id is what the changeType request parameter carries; success redirects to successUrl and
	 * cancel to cancelUrl.
	 */
	enum ChangeType {
		FREE_TO_FEE(1, "/EditLicenceComplete.action", "/EditLicence.action"),
		TRIAL_TO_FEE(2, "/ActivateLicenceComplete.action", "/ActivateLicence.action"),
		CHANGE_PLAN(3, "/EditPlanComplete.action", "/EditPlan.action"),
		CHANGE_PAYMENT(4, "/ChangePaymentComplete.action", "/ChangePayment.action");

		int id;
		String successUrl;
		String cancelUrl;

		ChangeType(final int id, final String successUrl, final String cancelUrl) {
			this.id = id;
			this.successUrl = successUrl;
			this.cancelUrl = cancelUrl;
		}

		/**
		 * Returns null for any id other than 1 to 4.
		 */
		static ChangeType get(final int id) {
			for (final ChangeType type : values()) {
				if (type.id == id) {
					return type;
				}
			}
			return null;
		}

		/**
		 * For example, id 4 gives true, while an unknown id gives false because
		 * CHANGE_PAYMENT.equals(null) is false.
		 */
		static boolean isChangePayment(final int id) {
			return CHANGE_PAYMENT.equals(get(id));
		}

	}

	public String redirect() throws Exception {
		if (!authorizationService.canEditLicence(getLoginUser(), getCurrentSpace())) {
			log.info("スペースオーナーでないユーザがライセンス(プラン)・連絡先情報を変更しようとしました [user.id=" + getLoginUserId() + "]");
			return "error.notfound";
		}

		// Snapshots the licence form values at redirect time so they survive the trip to PayPal
		// and back.
		final ParamHolder param = new ParamHolder(changeType, licence.getLicenceTypeId(), licence.getPayment(), getRemarks());

		final HttpServletRequest request = ServletActionContext.getRequest();
		final String tokenName = CSRFTokenHelper.getTokenName(request);
		// The CSRF token name and value go into the holder, so toParams can send them back as
		// request parameters to the page after PayPal.
		if (StringUtils.isNotEmpty(tokenName)) {
			final String csrfToken = CSRFTokenHelper.getToken(tokenName, request);
			param.put("csrf-token.name", tokenName);
			param.put(tokenName, csrfToken);
		}

		// The page reads this random key through getPaypalSessionToken and sends it back on the
		// prepare call.
		paypalSessionToken = toSessionToken(GUID.generateGUID());
		ActionContext.getContext().getSession().put(paypalSessionToken, param);

		clearCurrentProject();
		return "success";
	}

	public String prepare() throws Exception {
		if (!authorizationService.canEditLicence(getLoginUser(), getCurrentSpace())) {
			log.info("スペースオーナーでないユーザがライセンス(プラン)・連絡先情報を変更しようとしました [user.id=" + getLoginUserId() + "]");
			AjaxHelper.responseNotFound();
			return "none";
		}

		// Removing the holder makes the key single-use: a second prepare with the same key gets a
		// bad-request response.
		final ParamHolder param = (ParamHolder) ActionContext.getContext().getSession().remove(paypalSessionToken);
		if (param == null) {
			AjaxHelper.responseBadRequest();
			return "none";
		}

		final ChangeType type = ChangeType.get(param.changeType);
		final PaypalTaskFactory.PrepareTask task = PaypalTaskFactory.prepareTask(type, this);
		token = task.execute(param);
		// The holder is stored again under the PayPal token, because PayPal's return to success or
		// cancel carries that token.
		paypalSessionToken = toSessionToken(token);
		ActionContext.getContext().getSession().put(paypalSessionToken, param);

		final String nextUrl = PaypalResource.cmdUrl("_express-checkout") + "&token=" + token;
		final String format = "{\"redirectUrl\":\"%s\"}";
		AjaxHelper.responseJson(String.format(format, nextUrl));
		return "none";
	}

	public String success() throws Exception {
		if (!authorizationService.canEditLicence(getLoginUser(), getCurrentSpace())) {
			log.info("スペースオーナーでないユーザがライセンス(プラン)・連絡先情報を変更しようとしました [user.id=" + getLoginUserId() + "]");
			return "error.notfound";
		}

		// Removing the holder means a repeated return with the same token gets not-found, so the
		// success task runs at most once per prepare.
		final ParamHolder param = (ParamHolder) ActionContext.getContext().getSession().remove(toSessionToken(token));
		if (param == null) {
			return "error.notfound";
		}

		final ChangeType type = ChangeType.get(param.changeType);
		final PaypalTaskFactory.SuccessTask successTask = PaypalTaskFactory.successTask(type, this);
		final Integer subscriptionId = successTask.execute(param);
		// A non-null subscription id is added as an extra parameter so the completion page
		// receives it.
		if (subscriptionId != null) {
			param.put("paypalSubscriptionId", subscriptionId.toString());
		}

		redirectUrl = type.successUrl;
		redirectParams = param.toParams();

		clearCurrentProject();

		// redirectParams carries the CSRF token, so only the URL is logged
		log.info("PayPalの決済に成功しました [space.id=" + getCurrentSpace().getId() + ", redirectUrl=" + redirectUrl + "]");
		return "success";
	}

	public String cancel() throws Exception {
		if (!authorizationService.canEditLicence(getLoginUser(), getCurrentSpace())) {
			log.info("スペースオーナーでないユーザがライセンス(プラン)・連絡先情報を変更しようとしました [user.id=" + getLoginUserId() + "]");
			return "error.notfound";
		}

		final ParamHolder param = (ParamHolder) ActionContext.getContext().getSession().remove(toSessionToken(token));
		// With no holder, redirectUrl and redirectParams are left unset.
		if (param != null) {
			redirectUrl = ChangeType.get(param.changeType).cancelUrl;
			redirectParams = param.toParams();
		}

		clearCurrentProject();
		return "success";
	}

	public String handleIPN() throws Exception {
		final IPNHandler handler = new IPNHandler();
		// Verified notifications are logged and passed to the task the factory picks for them.
		// Failed ones are logged and answered with HTTP 500, and any exception from sendError is
		// ignored.
		handler.handle(new IPNHandler.VerifiedCallback() {
			@Override
			void execute(final IPNParams params, final String remoteAddr) {
				paypalService.log(getCurrentSpace(), params, remoteAddr);
				final Space space = getCurrentSpace();
				ipnTaskFactory.create(params).execute(space, params);
			}

			@Override
			void error(final IPNParams params, final String remoteAddr) {
				paypalService.log(getCurrentSpace(), params, remoteAddr);
				final HttpServletResponse response = ServletActionContext.getResponse();
				try {
					response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				} catch (final Exception ignoreable) {
				}
			}
		});
		return "none";
	}

	/**
	 * Serializable because it is stored in the HTTP session between requests.
	 */
	static class ParamHolder implements Serializable {
		private static final long serialVersionUID = -5115473714449461191L;

		Integer changeType;
		Integer licenceTypeId;
		Integer payment;
		String remarks;

		private Map<String, String> additionalParams;

		ParamHolder(final Integer changeType, final Integer licenceTypeId, final Integer payment, final String remarks) {
			this.changeType = changeType;
			this.licenceTypeId = licenceTypeId;
			this.payment = payment;
			this.remarks = remarks;
			additionalParams = new HashMap<String, String>();
		}

		void put(final String name, final String value) {
			additionalParams.put(name, value);
		}

		/**
		 * Builds a query string whose field names depend on the change type. Change payment uses
		 * toPayment and content, and content is always present, empty when there are no remarks;
		 * other types use licence.licenceTypeId, licence.payment and remarks. For example, type 3,
		 * licence type 5, payment 2 and remarks "a b" give
		 * licence.licenceTypeId=5&licence.payment=2&remarks=a+b. Extra parameters follow in
		 * HashMap iteration order, with only their values URL-encoded.
		 */
		String toParams() throws Exception {
			final List<String> params = new ArrayList<String>();

			if (ChangeType.isChangePayment(changeType)) {
				if (payment != null) {
					params.add("toPayment=" + payment);
				}
				if (StringUtils.isNotEmpty(remarks)) {
					params.add("content=" + encode(remarks));
				} else {
					params.add("content=");
				}
			} else {
				if (licenceTypeId != null) {
					params.add("licence.licenceTypeId=" + licenceTypeId);
				}
				if (payment != null) {
					params.add("licence.payment=" + payment);
				}
				if (StringUtils.isNotEmpty(remarks)) {
					params.add("remarks=" + encode(remarks));
				}
			}

			for (final Map.Entry<String, String> entry : additionalParams.entrySet()) {
				params.add(entry.getKey() + "=" + encode(entry.getValue()));
			}

			return StringUtils.join(params, "&");
		}

		private static String encode(final String value) throws Exception {
			return URLEncoder.encode(value, "UTF-8");
		}
	}

}
