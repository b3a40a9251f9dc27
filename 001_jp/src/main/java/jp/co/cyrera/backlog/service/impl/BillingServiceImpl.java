/*
 * Reads and writes billing records for a space, along with the records that go with each billing.
 * The save methods build billings from licence calculations or from BillingUtil and insert them
 * through BillingDao. Each insert is followed by an account-transfer procedure or an invoice, and,
 * when isOverseas() is true, by PayPal or PayGate subscription links keyed by the new billing id.
 * The query methods work out expiry dates and renewal state from the latest, active or paid
 * billing, and isOverseas() also changes the start-date and invoice rules. invalidateBilling
 * records a closing licence change request, cancels unconfirmed billings and ends automatic
 * subscriptions. The output methods fetch PDFs from the admin application over HTTP and stream
 * them into the current servlet response.
 */
package jp.co.cyrera.backlog.service.impl;

import com.opensymphony.webwork.ServletActionContext;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.cyrera.backlog.dao.AccountTransferProcedureDao;
import jp.co.cyrera.backlog.dao.BillingDao;
import jp.co.cyrera.backlog.dao.InvoiceDao;
import jp.co.cyrera.backlog.dao.LicenceChangeRequestDao;
import jp.co.cyrera.backlog.dao.PayGateSubscriptionBillingDao;
import jp.co.cyrera.backlog.dao.PaymentChangeRequestDao;
import jp.co.cyrera.backlog.dao.PaypalSubscriptionBillingDao;
import jp.co.cyrera.backlog.dto.licence.BillingInfo;
import jp.co.cyrera.backlog.dto.licence.ChangePlanInfo;
import jp.co.cyrera.backlog.dto.licence.PaymentDetail;
import jp.co.cyrera.backlog.entity.AccountTransferProcedure;
import jp.co.cyrera.backlog.entity.Billing;
import jp.co.cyrera.backlog.entity.Billing.Status;
import jp.co.cyrera.backlog.entity.Invoice;
import jp.co.cyrera.backlog.entity.Licence;
import jp.co.cyrera.backlog.entity.LicenceChangeRequest;
import jp.co.cyrera.backlog.entity.LicenceType;
import jp.co.cyrera.backlog.entity.PayGateSubscriptionBilling;
import jp.co.cyrera.backlog.entity.Payment;
import jp.co.cyrera.backlog.entity.PaymentChangeRequest;
import jp.co.cyrera.backlog.entity.PaypalSubscriptionBilling;
import jp.co.cyrera.backlog.entity.Space;
import jp.co.cyrera.backlog.service.BillingService;
import jp.co.cyrera.backlog.service.LicenceCalculateService;
import jp.co.cyrera.backlog.service.PayGateService;
import jp.co.cyrera.backlog.service.PaypalService;
import jp.co.cyrera.backlog.support.DownloadHelper;
import jp.co.cyrera.backlog.util.BillingUtil;
import jp.co.cyrera.backlog.util.ClockWrapper;
import jp.co.cyrera.backlog.util.DateUtil;
import jp.co.cyrera.backlog.webwork.helper.PriceRevisionHelper;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.time.DateUtils;

/**
 * Collaborators are injected through the setters below, and isOverseas() comes from
 * AbstractPaymentService.
 */
public class BillingServiceImpl extends AbstractPaymentService implements BillingService {
	/**
	 * Both timeouts are in milliseconds, as HttpClient expects, and are applied to every PDF fetch
	 * in outputDocument.
	 */
	private final static int HTTP_CONNECTION_TIMEOUT = 5000;
	private final static int HTTP_SOCKET_TIMEOUT = 30000;

	private BillingDao billingDao;
	private PaymentChangeRequestDao paymentChangeRequestDao;
	private InvoiceDao invoiceDao;
	private LicenceChangeRequestDao licenceChangeRequestDao;
	private AccountTransferProcedureDao accountTransferProcedureDao;
	private PaypalSubscriptionBillingDao paypalSubscriptionBillingDao;
	private LicenceCalculateService licenceCalculateService;
	private PaypalService paypalService;
	private PayGateService paygateService;
	private PayGateSubscriptionBillingDao payGateSubscriptionBillingDao;
	/**
	 * Base URL that each document path starting with "/pdf/" is appended to, so it should not end
	 * in a slash.
	 */
	private String adminappUrl;

	public void setBillingDao(BillingDao billingDao) {
		this.billingDao = billingDao;
	}

	public void setPaymentChangeRequestDao(
			PaymentChangeRequestDao paymentChangeRequestDao) {
		this.paymentChangeRequestDao = paymentChangeRequestDao;
	}

	public void setInvoiceDao(InvoiceDao invoiceDao) {
		this.invoiceDao = invoiceDao;
	}

	public void setLicenceChangeRequestDao(
			LicenceChangeRequestDao licenceChangeRequestDao) {
		this.licenceChangeRequestDao = licenceChangeRequestDao;
	}

	public void setAccountTransferProcedureDao(
			AccountTransferProcedureDao accountTransferProcedureDao) {
		this.accountTransferProcedureDao = accountTransferProcedureDao;
	}

	public void setPaypalSubscriptionBillingDao(
			PaypalSubscriptionBillingDao paypalSubscriptionBillingDao) {
		this.paypalSubscriptionBillingDao = paypalSubscriptionBillingDao;
	}

	public void setLicenceCalculateService(
			LicenceCalculateService licenceCalculateService) {
		this.licenceCalculateService = licenceCalculateService;
	}

	public void setPaypalService(PaypalService paypalService) {
		this.paypalService = paypalService;
	}

	public void setPayGateService(PayGateService paygateService) {
		this.paygateService = paygateService;
	}

	public void setPayGateSubscriptionBillingDao(
			PayGateSubscriptionBillingDao payGateSubscriptionBillingDao) {
		this.payGateSubscriptionBillingDao = payGateSubscriptionBillingDao;
	}

	public void setAdminappUrl(String adminappUrl) {
		this.adminappUrl = adminappUrl;
	}

	/**
	 * Throws instead of returning null, so getBillingByDate, getNextPaymentMap, getExpiredDate and
	 * savePaygateNextPayment can use the result without a null check.
	 */
	@Override
	public Billing getLatestBilling(Space space) {
		Billing ret = billingDao.getLatestBilling(space.getId());
		if(ret == null) {
			throw new IllegalArgumentException("課金情報が見つかりません。有料スペースが指定されていないか、もしくは課金情報が作成されていません。");
		}
		return ret;
	}

	@Override
	public Billing getBillingByDate(Space space, Date date) {
	    // When no billing matches the date, the latest billing is returned instead, so this can
	    // also throw when the space has no billing at all.
	    Billing ret = billingDao.getBillingByDate(space.getId(), date);
	    if(ret == null) {
	        return getLatestBilling(space);
	    }
	    return ret;
	}

	@Override
	public PaymentChangeRequest getPaymentChangeRequest(Space space) {
		return paymentChangeRequestDao.getLatestRequest(space.getId());
	}

	@Override
	public List<Billing> getPaymentHistory(Space space) {
		// Passes a fixed 24 and four statuses; CANCELED is not among them, so cancelled billings
		// never appear in the history.
		return billingDao.findByStatus(
				space.getId(), 24
				, Status.PRE.getId()
				, Status.PENDING.getId()
				, Status.CONFIRMED.getId()
				, Status.FAILED.getId()
		);
	}

	@Override
	public Map<Integer, Billing> getNextPaymentMap(Space space) {
		// Builds one candidate next billing per payment method of the space's service type, keyed
		// by Payment id.
		Payment[] payments = Payment.values(space.getServiceType());
		Map<Integer, Billing> ret = new HashMap<Integer, Billing>(payments.length);
		Licence licence = space.getLicence();
		Billing latest = getLatestBilling(space);
		Date startedOn = null;
		if(isOverseas()) {
			// 海外版の場合は請求起算日が次の日になる
			startedOn = DateUtil.addDate(latest.getExpiredOn(), 1);
		} else {
			// The domestic start date is derived with nextMonthStart from the latest expiry; the
			// overseas start is simply the following day.
			startedOn = DateUtil.nextMonthStart(latest.getExpiredOn());
		}

		// This LicenceType exists only as input to the price revision, carrying the licence's type
		// id and current price.
		LicenceType licenceType = new LicenceType();
		licenceType.setId(licence.getLicenceTypeId());
		licenceType.setPrice(licence.getPrice());
		int newPrice2015 = PriceRevisionHelper.newPrice2015(licenceType, startedOn, isOverseas());
		// Overwrites the price on the space's own Licence object, so anything that reads
		// space.getLicence().getPrice() after this call sees the revised price.
		licence.setPrice(newPrice2015);

		for(Payment payment : payments) {
			ret.put(payment.getId(), BillingUtil.createNextBilling(
					payment, licence, startedOn));
		}
		return ret;
	}

	@Override
	public boolean needCalcDifference(Space space) {
		Payment payment = Payment.valueOf(space.getLicence().getPayment());
		// 口座振替、PayPal、クレジットカードの場合は差額計算しない
		if((payment.isCreditTransfer() || payment.isPaypal() || payment.isCreditCard()))
			return false;

		// True only when a renewal billing in PRE, PENDING or CONFIRMED state exists at the
		// current time; saveChangePlanBilling passes the result to the plan change calculation.
		List<Billing> renewes = this.billingDao.findRenewBilling(space.getId(), ClockWrapper.now()
				, Status.PRE.getId(), Status.PENDING.getId(), Status.CONFIRMED.getId());

		if(CollectionUtils.isEmpty(renewes)) {
			return false;
		}
		// The list is already known to be non-empty here, so this only checks that its first
		// element is not null.
		return renewes.get(0) != null;
	}

	@Override
	public boolean hasRenewBilling(Space space) {
		Payment payment = Payment.valueOf(space.getLicence().getPayment());
		// 口座振替、PayPal、クレジットカードの場合は対象外
		if((payment.isCreditTransfer() || payment.isPaypal() || payment.isCreditCard()))
			return false;

		// Unlike needCalcDifference, CONFIRMED is left out, so a renewal that is already confirmed
		// does not count; a downgrade only rewrites renewals that are still PRE or PENDING.
		List<Billing> renewes = this.billingDao.findRenewBilling(space.getId(), ClockWrapper.now()
				, Status.PRE.getId(), Status.PENDING.getId());

		if(CollectionUtils.isEmpty(renewes)) {
			return false;
		}
		return renewes.get(0) != null;
	}

	@Override
	public Date getExpiredDate(Space space) {
		Date now = ClockWrapper.now();
		Licence licence = space.getLicence();

		// A trial space gets its trial expiry, or the current time once the trial has ended,
		// before the payment method is looked at.
		if(licence.hasTrial()) {
		    return licence.isTrialExpired() ? now : licence.getTrialExpiryDate();
		}

		Integer payment = licence.getPayment();
		if(payment == null) {
			// A paid space with no payment method set has no expiry date.
			return null;
		}
		if(Payment.valueOf(payment).isCreditTransfer()) {
			Billing latest = getLatestBilling(space);
			// For account transfer the expiry is whichever comes later: BillingUtil.lastDate(now)
			// or the latest billing's expiry.
			return DateUtil.later(BillingUtil.lastDate(now), latest.getExpiredOn());
		}
		// 口座振替以外の場合は現在有効な契約から取得
		Billing billing = this.billingDao.getActiveBilling(space.getId(), now);
		// Returns null when no billing is active at the current time.
		return billing != null ? billing.getExpiredOn() : null;
	}

	@Override
	public Date getPaidExpiredDate(Space space) {
		// 支払済みの請求情報がない場合はnullが返る
		Billing billing = this.billingDao.getLatestPaidBilling(space.getId());
		return billing != null ? billing.getExpiredOn() : null;
	}

	@Override
	public Billing saveInitialBilling(Space space, Date startedOn, LicenceType type, PaymentDetail detail) {
		Payment payment = detail.getPayment();
		BillingInfo info = licenceCalculateService.getFreeToFeeBilling(startedOn, type, payment);
		Billing ret = doSaveBillingInfo(space, payment, info);
		// Must run after doSaveBillingInfo, because the subscription links store the billing id
		// that is assigned by the insert.
		doSaveSubscriptionBilling(detail, ret);
		return ret;
	}

	@Override
	public Billing saveTrialBilling(Space space, Date startedOn,
			LicenceType type, PaymentDetail detail) {
		Payment payment = detail.getPayment();
		BillingInfo info = licenceCalculateService.getTrialToFeeBilling(startedOn, type, payment);
		Billing ret = doSaveBillingInfo(space, payment, info);
		doSaveSubscriptionBilling(detail, ret);
		return ret;
	}

	private void doSaveSubscriptionBilling(PaymentDetail detail, Billing billing) {
		// Each link is written only overseas and only when its subscription id is set, so one
		// billing can get a PayPal link, a PayGate link, both or neither.
		doSavePaypalSubscriptionBilling(detail, billing);
		doSavePaygateSubscriptionBilling(detail, billing);
	}

	private void doSavePaypalSubscriptionBilling(PaymentDetail detail,
			Billing billing) {
		if(!isOverseas() || detail.getPaypalSubscriptionId() == null) return;
		PaypalSubscriptionBilling subscriptionBilling = new PaypalSubscriptionBilling();
		subscriptionBilling.setPaypalSubscriptionId(detail.getPaypalSubscriptionId());
		subscriptionBilling.setBillingId(billing.getId());
		paypalSubscriptionBillingDao.insert(subscriptionBilling);
	}

	private void doSavePaygateSubscriptionBilling(PaymentDetail detail,
			Billing billing) {
		if(!isOverseas() || detail.getPaygateSubscriptionId() == null) return;
		PayGateSubscriptionBilling subscriptionBilling = new PayGateSubscriptionBilling();
		subscriptionBilling.setPaygateSubscriptionId(detail.getPaygateSubscriptionId());
		subscriptionBilling.setBillingId(billing.getId());
		payGateSubscriptionBillingDao.insert(subscriptionBilling);
	}

	@Override
	public ChangePlanInfo saveChangePlanBilling(Space space, Date startedOn,
			LicenceType from, LicenceType to, PaymentDetail detail) {
		// May be null, as getExpiredDate allows; it is passed on to the calculation as is.
		Date expiredOn = getExpiredDate(space);
		Payment payment = detail.getPayment();
		ChangePlanInfo info = licenceCalculateService.getChangePlanBilling(startedOn, expiredOn, from, to, payment, needCalcDifference(space));

		Date now = ClockWrapper.now();
		// An upgrade inserts new change billings, while a downgrade only rewrites existing
		// renewals, and only if PRE or PENDING renewals exist.
		if(info.isUpgrade()) {
			doSaveUpgradeBillings(space, info.createChangeBillings(), detail, now);

		} else if(hasRenewBilling(space)) {
			doUpdateForDowngrade(space, to, payment, now);
		}

		Integer spaceId = space.getId();
		// 変更申請情報を保存
		doSaveLicenceChangeRequest(from.getId(), to.getId(), false, spaceId, info.getAppliedOn());
		return info;
	}

	@Override
	public void savePaygateNextPayment(Space space, PaymentDetail detail, Integer payment) {
		Map<Integer, Billing> nextPaymentMap = getNextPaymentMap(space);
		// The map is keyed by the Payment ids of the space's service type, so a payment id outside
		// that set gives null here.
		Billing billing = nextPaymentMap.get(payment);
		billing.setSpaceId(space.getId());
		billing.setType(Billing.Type.UPDATE.getId());
		billing.setPayment(payment);
		billing.setDueDate(BillingUtil.calcPaygateDueDate(billing.getStartedOn()));
		// Stored directly as CONFIRMED, without the PRE stage that the other save paths use.
		billing.setStatus(Status.CONFIRMED.getId());
		this.billingDao.insert(billing);
		doSavePaygateSubscriptionBilling(detail, billing);
	}

	@Override
	public LicenceChangeRequest getDowngradeRequest(Space space) {
		return this.licenceChangeRequestDao.getDowngradeRequest(space.getId(), ClockWrapper.now());
	}

	@Override
	public void invalidateBilling(Space space, boolean close) {
		Integer spaceId = space.getId();
		Licence licence = space.getLicence();
		// Uses the paid expiry while it is still current; if it is missing or already past, falls
		// back to getExpiredDate.
		Date expired = getPaidExpiredDate(space);
		if(expired == null || expired.compareTo(ClockWrapper.now()) < 0) {
		    expired = getExpiredDate(space);
		}

		if(expired != null) {
			Integer fromTo = licence.getLicenceTypeId();
			// From and to are the same licence type; the close flag is passed through, and the
			// change takes effect the day after the expiry.
			doSaveLicenceChangeRequest(fromTo, fromTo, close, spaceId, DateUtil.addDate(expired, 1));
		}
		// Trial spaces skip cancellation, since their expiry came from the trial period rather
		// than from billings.
		if(!licence.hasTrial()) {
			// 未確定の請求情報を取り消す
			this.billingDao.updateStatus(
					spaceId, expired, Status.PRE.getId(), Status.CANCELED.getId());
			this.billingDao.updateStatus(
					spaceId, expired, Status.PENDING.getId(), Status.CANCELED.getId());

			// 自動課金の場合は契約の解約を行う
			Payment payment = Payment.valueOf(licence.getPayment());
			// Automatic payments are cancelled only overseas; PayPal profiles and card
			// subscriptions go through their own services.
			if(isOverseas() && payment.isPaypal()) {
				String reason = "because of cancel";
				paypalService.cancelRecurringPaymentsProfile(space, reason);
			} else if(isOverseas() && payment.isCreditCard()){
				paygateService.cancelSubscription(space);
			}
		}
	}

	@Override
	public Billing getConfirmedBilling(Space space, Integer billingId) {
		// Returns null when the billing is missing, belongs to another space, or is not confirmed,
		// so an id from a request cannot expose another space's billing.
		Billing billing = this.billingDao.getBilling(billingId);
		if(billing == null) {
			return null;
		}
		if(!billing.getSpaceId().equals(space.getId())) {
			return null;
		}
		if(!billing.getBillingStatus().isConfirmed()) {
			return null;
		}
		return billing;
	}

	int doSaveUpgradeBillings(Space space, List<Billing> billings, PaymentDetail detail, Date now) {
		Integer spaceId = space.getId();
		Payment payment = detail.getPayment();
		for(Billing billing : billings) {
			billing.setSpaceId(spaceId);
			this.billingDao.insert(billing);
			// doSaveInvoice itself does nothing overseas, so in practice invoices are written only
			// for domestic non-account-transfer payments.
			if(!payment.isCreditTransfer()) { // 口座振替以外は請求書を作成
				doSaveInvoice(billing, now);
			}
			doSaveSubscriptionBilling(detail, billing);
		}
		// Returns how many billings were inserted, which is the size of the input list.
		return billings.size();
	}

	int doUpdateForDowngrade(Space space, LicenceType to, Payment payment, Date now) {
		// Account-transfer renewals are left as they are, and 0 is reported.
		if(payment.isCreditTransfer()) {
			return 0;
		}

		// 次回の請求を取り消して、新しく請求を作成する
		List<Billing> renewBilling = this.billingDao.findRenewBilling(space.getId()
				, now, Status.PRE.getId(), Status.PENDING.getId());
		int ret = 0;
		for(Billing billing : renewBilling) {
			billing.setStatus(Status.CANCELED.getId());
			this.billingDao.update(billing);
			// 請求書も取り消す
			this.invoiceDao.updateStatus(billing.getId()
					, Invoice.Status.PRE.getId(), Invoice.Status.CANCELD.getId());

			// Each cancelled renewal is replaced by a copy with a PRE status and a new invoice, so
			// the count returned equals the number of renewals found.
			Billing copied = billing.copy();
			// The new amount is calculateTotalCosts(0, new plan price) with tax applied according
			// to the renewal's own start date.
			copied.setAmount(BillingUtil.calcPriceWithTax(
					billing.getStartedOn(), payment.calculateTotalCosts(0, to.getPrice())));
			copied.setStatus(Status.PRE.getId());
			this.billingDao.insert(copied);
			doSaveInvoice(copied, now);
			ret++;
		}
		return ret;
	}


	Billing doSaveBillingInfo(Space space, Payment payment, BillingInfo info) {
		Billing ret = info.createInitialBilling();
		Integer spaceId = space.getId();
		ret.setSpaceId(spaceId);
		// Inserted first so that the billing id exists before doSaveInvoice links an invoice to
		// it.
		this.billingDao.insert(ret);

		Date now = ClockWrapper.now();
		if(payment.isCreditTransfer()) {
			AccountTransferProcedure procedure = new AccountTransferProcedure();
			// Both the send date and the received due date of the procedure are derived from the
			// current time, not from the billing dates.
			procedure.setDueDate(BillingUtil.calcSendDate(now));
			procedure.setSpaceId(spaceId);
			procedure.setReceivedDueDate(BillingUtil.calcReceivedDueDate(now));
			procedure.setStatus(AccountTransferProcedure.Status.PRE.getId());

			this.accountTransferProcedureDao.insert(procedure);
		} else {
			doSaveInvoice(ret, now);
		}
		return ret;
	}

	void doSaveInvoice(Billing billing, Date now) {
		// Overseas spaces never get invoice rows.
		if (this.isOverseas()) {
			return;
		}
		Invoice invoice = new Invoice();
		invoice.setStatus(Invoice.Status.PRE.getId());
		invoice.setType(Invoice.Type.NORMAL.getId());
		// Uses the same send-date rule as the account-transfer procedure in doSaveBillingInfo.
		invoice.setDueDate(BillingUtil.calcSendDate(now));
		invoice.setBillingId(billing.getId());
		this.invoiceDao.insert(invoice);
	}

	LicenceChangeRequest doSaveLicenceChangeRequest(Integer from, Integer to, boolean close, Integer spaceId, Date changedOn) {
		LicenceChangeRequest ret = new LicenceChangeRequest();
		ret.setFromLicenceTypeId(from);
		ret.setToLicenceTypeId(to);
		ret.setClose(close);
		ret.setSpaceId(spaceId);
		// Truncates to midnight, so 15:30 on a day is stored as 00:00 of that day; a null date
		// makes DateUtils.truncate throw, which is why invalidateBilling checks for null before
		// calling this.
		ret.setChangedOn(DateUtils.truncate(changedOn, Calendar.DATE));
		this.licenceChangeRequestDao.insert(ret);
		return ret;
	}

	@Override
	public void outputQuotation(Integer billingId, String fileName) throws HttpException, IOException {
		String uri = getOutputQuotationUrl(billingId);
		this.outputDocument(uri, fileName);
	}

	@Override
	public void outputInvoice(Integer billingId, String fileName) throws HttpException, IOException {
		String uri = getOutputInvoiceUrl(billingId);
		this.outputDocument(uri, fileName);
	}

	@Override
	public void outputReceipt(Integer billingId, String fileName) throws HttpException, IOException {
		String uri = getOutputReceiptUrl(billingId);
		this.outputDocument(uri, fileName);
	}

	private void outputDocument(String uri, String fileName) throws IOException, HttpException {
		HttpServletResponse response = ServletActionContext.getResponse();
		HttpServletRequest request = ServletActionContext.getRequest();
		DownloadHelper support = new DownloadHelper(request, response);
		// Sets the download headers from fileName first; the Content-Type set below then replaces
		// the one set here with the upstream value.
		support.setContentTypeAndHeader(fileName);

		InputStream is = null;
		HttpMethod method = null;
		try{
			HttpClient client = new HttpClient();
			client.setHttpConnectionFactoryTimeout(HTTP_CONNECTION_TIMEOUT);
			client.setTimeout(HTTP_SOCKET_TIMEOUT);
			client.setConnectionTimeout(HTTP_CONNECTION_TIMEOUT);
			method = new GetMethod(uri);
			// A new HttpClient is created per call, and closing the connection keeps no socket
			// alive after the transfer.
			method.addRequestHeader("Connection", "close");
			client.executeMethod(method);

			// Expects the admin application to always send Content-Type, because getResponseHeader
			// returns null when the header is absent.
			String contentType = method.getResponseHeader("Content-Type").getValue();
			response.setContentType(contentType);
			Header contentLength = method.getResponseHeader("Content-Length");
			// Content-Length is copied only when the upstream sent it; otherwise the container
			// decides how to frame the response.
			if(contentLength != null) {
				response.setHeader("Content-Length", contentLength.getValue());
			}
			is = method.getResponseBodyAsStream();
			IOUtils.copy(is, response.getOutputStream());
		} finally {
			// Runs even if the fetch or the copy fails, so the stream is closed and the connection
			// is released on every path.
			IOUtils.closeQuietly(is);
			if(method != null) {
				method.releaseConnection();
			}
		}
	}

	private String getOutputQuotationUrl(Integer billingId) {
		// The billing id is appended as is, so a null id becomes the literal text "null" in the
		// query.
		return adminappUrl + "/pdf/estimate?id=" + billingId;
	}
	private String getOutputInvoiceUrl(Integer billingId) {
		return adminappUrl + "/pdf/invoice?id=" + billingId;
	}
	private String getOutputReceiptUrl(Integer billingId) {
		return adminappUrl + "/pdf/receipt?id=" + billingId;
	}

	@Override
	public Billing getBilling(Integer billingId) {
		// Unlike getConfirmedBilling, this checks neither the owning space nor the status.
		return this.billingDao.getBilling(billingId);
	}
}
