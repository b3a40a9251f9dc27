/*
 * Holds the values passed to PayPal API calls and never changes after creation, because every
 * field is final and is set only in the constructors.
 */
package jp.co.cyrera.backlog.support.paypal;

import java.io.Serializable;

/**
 * PayPal の API 呼び出しに使う値（スペースの URL、Express Checkout のトークン、支払い方法、支払者 ID）
 */
public class APIParams implements Serializable {

	private static final long serialVersionUID = 6049436335211577514L;

	private final String spaceUrl;

	private final String token;

	private final Integer paymentId;

	private final String payerId;

	/**
	 * トランザクション開始前（トークンがまだ無い）
	 */
	public APIParams(String spaceUrl) {
		this(spaceUrl, null, null, null);
	}

	/**
	 * No argument is checked: any of them may be null, and the getters return it as given.
	 */
	public APIParams(String spaceUrl, String token, Integer paymentId, String payerId) {
		this.spaceUrl = spaceUrl;
		this.token = token;
		this.paymentId = paymentId;
		this.payerId = payerId;
	}

	public String getSpaceUrl() {
		return spaceUrl;
	}

	public String getToken() {
		return token;
	}

	public Integer getPaymentId() {
		return paymentId;
	}

	public String getPayerId() {
		return payerId;
	}
}
