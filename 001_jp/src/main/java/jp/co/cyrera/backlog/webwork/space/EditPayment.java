/*
 * Backs a space's payment pages: it shows payment history and contract details, serves quotation,
 * invoice and receipt PDFs, changes the payment method, and shows one confirmed billing. Each
 * action method first checks canEditPayment for the login user and the current space, and returns
 * "error.notfound" if that fails. The @RequestParam setters supply toPayment, content and billing,
 * which the actions read. The actions fill the getter-exposed fields for the view. Each download
 * also rejects a billing from another space, and turns an HttpException from the service into a
 * flash error with the ERROR result.
 */
package jp.co.cyrera.backlog.webwork.space;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Map;

import jp.co.cyrera.backlog.dto.licence.ContractInfo;
import jp.co.cyrera.backlog.entity.Billing;
import jp.co.cyrera.backlog.entity.PayGateInitial;
import jp.co.cyrera.backlog.entity.Payment;
import jp.co.cyrera.backlog.entity.PaymentChangeRequest;
import jp.co.cyrera.backlog.entity.Space;
import jp.co.cyrera.backlog.service.BillingService;
import jp.co.cyrera.backlog.service.PayGateService;
import jp.co.cyrera.backlog.util.BillingUtil;
import jp.co.cyrera.backlog.util.ClockWrapper;
import jp.co.cyrera.backlog.util.DateUtil;
import jp.co.cyrera.backlog.webwork.annotations.RequestParam;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.httpclient.HttpException;

public class EditPayment extends AbstractPaymentAction {

	private static final long serialVersionUID = 1134523591739345325L;

	@Setter private BillingService billingService;
	@Setter private PayGateService payGateService;

	/**
	 * Today's billing for the space, set by paymentHistory.
	 */
	@Getter private Billing latest;
	/**
	 * Set only when latest is credit card billing; otherwise it stays null, so the view must allow
	 * for that.
	 */
	@Getter private PayGateInitial creditCardInitial;
	@Getter private List<Billing> history;
	@Getter private ContractInfo contractInfo;

	/**
	 * Payment code that is passed to Payment.valueOf. changePayment overwrites it with the space's
	 * current payment to prefill the form.
	 */
	@Getter private Integer toPayment;
	/**
	 * Free text that is passed unchanged to both spaceService payment-change calls.
	 */
	public String content;
	/**
	 * The request supplies this, and the download actions use only its id. invoice() replaces it
	 * with the confirmed billing it loads.
	 */
	@Getter private Billing billing;

	@RequestParam
	public void setToPayment(Integer toPayment) {
		this.toPayment = toPayment;
	}

	@RequestParam
	public void setContent(String content) {
		this.content = content;
	}

	public String getContent() {
		return content;
	}

	/**
	 * Asks the service again on every call for the current space; nothing is cached here.
	 */
	public Map<Integer, Billing> getNextPaymentMap() {
		return billingService.getNextPaymentMap(getCurrentSpace());
	}

	public PaymentChangeRequest getPaymentChangeRequest() {
		return billingService.getPaymentChangeRequest(getCurrentSpace());
	}

	@RequestParam
	public void setBilling(Billing billing) {
		this.billing = billing;
	}

	/**
	 * The issue date is the clock time when the view reads it, not a stored date.
	 */
	public Date getIssuedDate() {
		return ClockWrapper.now();
	}

	/**
	 * 支払い履歴
	 * @return
	 * @throws Exception
	 */
	public String paymentHistory() throws Exception {
		Space space = getCurrentSpace();
		if (!authorizationService.canEditPayment(getLoginUser(), space)) {
			log.info("管理者でないユーザが契約内容を参照しようとしました [user.id=" + getLoginUserId() + "]");
			return "error.notfound";
		}

		history = billingService.getPaymentHistory(space);
		latest = billingService.getBillingByDate(space, DateUtil.today());
		// Contract info comes from the licence together with today's billing, so it needs latest
		// to be loaded first.
		contractInfo = BillingUtil.createContractInfo(space.getLicence(), latest);

		if (latest.isCreditCardBilling()) {
			creditCardInitial = payGateService.getLatestCreditCardInitial(space);
		}
		clearCurrentProject();
		return SUCCESS;
	}

	/**
	 * 見積書のダウンロード
	 * @return
	 * @throws IOException
	 */
	public String outputQuotation() throws IOException {
		Space space = getCurrentSpace();
		if (!authorizationService.canEditPayment(getLoginUser(), space)) {
			log.info("管理者でないユーザが見積書をダウンロードしようとしました [user.id=" + getLoginUserId()
					+ "]");
			return "error.notfound";
		}

		// Only the id is taken from the request; the stored billing decides which space owns it.
		Billing bill = billingService.getBilling(billing.getId());
		// A billing from another space gets the same not-found result as a failed permission
		// check.
		if (!space.getId().equals(bill.getSpaceId())) {
			log.info("他スペースの見積書をダウンロードしようとしました [billing.id=" + billing.getId() + "]");
			return "error.notfound";
		}

		// The file name is the localized label filled with the space contact's name, with ".pdf"
		// appended.
		String fileName = getText("lbl.payment.quotation.filename", space
				.getSpaceContact().getName())
				+ ".pdf";
		try {
			billingService.outputQuotation(billing.getId(), fileName);
			// NONE selects no result page, because the service call produces the document.
			return NONE;
		} catch (HttpException e) {
			setFlashErrorMessage(getText("err.payment.document"));
			return ERROR;
		}

	}

	/**
	 * 請求書のダウンロード
	 * @return
	 * @throws IOException
	 */
	public String outputInvoice() throws IOException {
		Space space = getCurrentSpace();
		if (!authorizationService.canEditPayment(getLoginUser(), space)) {
			log.info("管理者でないユーザが請求書をダウンロードしようとしました [user.id="
					+ getLoginUserId() + "]");
			return "error.notfound";
		}

		Billing bill = billingService.getBilling(billing.getId());
		if (!space.getId().equals(bill.getSpaceId())) {
			log.info("他スペースの請求書をダウンロードしようとしました [billing.id=" + billing.getId() + "]");
			return "error.notfound";
		}

		String fileName = getText("lbl.payment.invoice.filename", space
				.getSpaceContact().getName())
				+ ".pdf";
		try {
			billingService.outputInvoice(billing.getId(), fileName);
			return NONE;
		} catch (HttpException e) {
			setFlashErrorMessage(getText("err.payment.document"));
			return ERROR;
		}
	}

	/**
	 * 領収書のダウンロード
	 * @return
	 * @throws IOException
	 */
	public String outputReceipt() throws IOException {
		Space space = getCurrentSpace();
		if (!authorizationService.canEditPayment(getLoginUser(), space)) {
			log.info("管理者でないユーザが領収書をダウンロードしようとしました [user.id=" + getLoginUserId()
					+ "]");
			return "error.notfound";
		}

		Billing bill = billingService.getBilling(billing.getId());
		if (!space.getId().equals(bill.getSpaceId())) {
			log.info("他スペースの領収書をダウンロードしようとしました [billing.id=" + billing.getId() + "]");
			return "error.notfound";
		}

		// Unlike quotations and invoices, a receipt needs a confirmed billing status.
		if (bill == null || !bill.getBillingStatus().isConfirmed()) {
			log.info("支払い済みではない課金情報の領収書をダウンロードしようとしました [billing.id=" + billing.getId() + "]");
			return "error.notfound";
		}

		String fileName = getText("lbl.payment.receipt.filename", space
				.getSpaceContact().getName())
				+ ".pdf";

		try {
			billingService.outputReceipt(billing.getId(), fileName);
			return NONE;
		} catch (HttpException e) {
			setFlashErrorMessage(getText("err.payment.document"));
			return ERROR;
		}
	}

	/**
	 * 支払い方法変更 初期表示
	 * @return
	 * @throws Exception
	 */
	public String changePayment() throws Exception {
		Space space = getCurrentSpace();
		if (!authorizationService.canEditPayment(getLoginUser(), space)) {
			log.info("管理者でないユーザが支払い方法を変更しようとしました [user.id="
					+ getLoginUserId() + "]");
			return "error.notfound";
		}
		toPayment = space.getLicence().getPayment();
		// For an overseas space already using banking for China, spaceContact is also loaded so
		// the form can show the contact details.
		if (isOverseas() && Payment.valueOf(toPayment).isBankingForChina()) {
			spaceContact = space.getSpaceContact();
		}
		clearCurrentProject();
		return SUCCESS;
	}

	/**
	 * 支払い方法変更
	 * @return
	 * @throws Exception
	 */
	public String changePaymentComplete() throws Exception {
		Space space = getCurrentSpace();
		if (!authorizationService.canEditPayment(getLoginUser(), space)) {
			log.info("管理者でないユーザが支払い方法を変更しようとしました [user.id="
					+ getLoginUserId() + "]");
			return "error.notfound";
		}
		Integer payment = space.getLicence().getPayment();
		Payment p = Payment.valueOf(toPayment);
		// Choosing the current method again is rejected except for credit card. For example, if
		// toPayment equals the current non-card payment, the result is INPUT; if it is a card
		// payment, processing continues.
		if (!p.isCreditCard() && toPayment.equals(payment)) {
			addActionError(getText("msg.licence.change.payment.same"));
			return INPUT;
		}

		// && binds tighter than ||, so banking for China takes this branch even when the space is
		// not overseas. Overseas card or isPaypal() choices take it too.
		if (isOverseas() && (p.isPaypal() || p.isCreditCard()) || p.isBankingForChina()) {
			// When the method is unchanged, which can only be a card reselection at this point, no
			// immediate change call is made.
			if(!toPayment.equals(payment)){
				// 支払い方法が変わる場合のみ即時変更
				if(p.isBankingForChina()){
					// Only banking for China passes the contact details.
					spaceService.changePaymentImmediately(space, toPayment, content, spaceContact);
				} else {
					spaceService.changePaymentImmediately(space, toPayment, content, null);
				}
			}
		} else {
			// Every other case goes through changePayment rather than the immediate variant.
			spaceService.changePayment(space, toPayment, content);
		}

		setFlashMessage(getText("msg.licence.change.payment.complete"));
		clearCurrentProject();

		// A paygate subscription id leads to the "creditcard" result instead of SUCCESS.
		if (getPaygateSubscriptionId() == null) {
			return SUCCESS;
		} else {
			return "creditcard";
		}
	}

	/**
	 * 領収書ダウンロード
	 * @return
	 * @throws Exception
	 */
	public String invoice() throws Exception {
		Space space = getCurrentSpace();
		if (!authorizationService.canEditPayment(getLoginUser(), space)) {
			log.info("管理者でないユーザが契約内容を参照しようとしました [user.id="
					+ getLoginUserId() + "]");
			return "error.notfound";
		}

		// The requested object is kept so its id can still be logged after billing is overwritten.
		Billing requested = billing;
		// The lookup is scoped by the current space and the requested id. A null result ends in
		// not-found.
		billing = billingService.getConfirmedBilling(space, requested.getId());
		if (billing == null) {
			log.info("指定された課金情報が見つかりませんでした" + requested.getId());
			return "error.notfound";
		}
		clearCurrentProject();
		return SUCCESS;
	}

	public final boolean isValidPayment() {
		Space space = getCurrentSpace();
		// Validity depends both on the chosen code and on the space's service type.
		return BillingUtil.isValidPayment(toPayment, space.getServiceType());
	}

	/**
	 * True only for an overseas space with a China service type whose chosen payment is banking
	 * for China. An overseas space of any other service type gives false.
	 */
	public final boolean needValidate() {
		if (!isOverseas()) {
			return false;
		} else {
			if (getCurrentSpace().getServiceType().isChina()) {
				return Payment.valueOf(toPayment).isBankingForChina();
			}
			return false;
		}
	}
}
