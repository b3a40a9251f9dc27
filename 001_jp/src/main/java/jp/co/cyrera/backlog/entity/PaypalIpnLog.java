/*
 * Logs one PayPal Instant Payment Notification as received: its transaction type, payer email,
 * tracking id, recurring payment id, custom value, full content and sender address, plus an error
 * flag. Every value is plain text set by callers; nothing here parses the content.
 */
package jp.co.cyrera.backlog.entity;

/**
 * Entity for the paypal_ipn_log table.
 */
public class PaypalIpnLog extends Entity implements Identity {

	private static final long serialVersionUID = 1L;

	public static final String TABLE = "paypal_ipn_log";

	private Integer id;
	/**
	 * An Integer that may be null, so a log row can exist without a known space.
	 */
	private Integer spaceId;
	private String txnType;
	private String payerEmail;
	private String ipnTrackId;
	private String recurringPaymentId;
	private String custom;
	private String content;
	/**
	 * Stored as text exactly as given, without parsing.
	 */
	private String remoteAddr;
	/**
	 * A primitive boolean, false unless a caller sets it.
	 */
	private boolean error;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public Integer getSpaceId() {
		return spaceId;
	}

	public void setSpaceId(Integer spaceId) {
		this.spaceId = spaceId;
	}

	public String getTxnType() {
		return txnType;
	}

	public void setTxnType(String txnType) {
		this.txnType = txnType;
	}

	public String getPayerEmail() {
		return payerEmail;
	}

	public void setPayerEmail(String payerEmail) {
		this.payerEmail = payerEmail;
	}

	public String getIpnTrackId() {
		return ipnTrackId;
	}

	public void setIpnTrackId(String ipnTrackId) {
		this.ipnTrackId = ipnTrackId;
	}

	public String getRecurringPaymentId() {
		return recurringPaymentId;
	}

	public void setRecurringPaymentId(String recurringPaymentId) {
		this.recurringPaymentId = recurringPaymentId;
	}

	public String getCustom() {
		return custom;
	}

	public void setCustom(String custom) {
		this.custom = custom;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getRemoteAddr() {
		return remoteAddr;
	}

	public void setRemoteAddr(String remoteAddr) {
		this.remoteAddr = remoteAddr;
	}

	public boolean isError() {
		return error;
	}

	public void setError(boolean error) {
		this.error = error;
	}

}
