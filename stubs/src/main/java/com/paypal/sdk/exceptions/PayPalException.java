// Stand-in for the classic PayPal Java SDK (paypal_base; com.paypal.sdk, served by no registry):
// failure inside the SDK.
package com.paypal.sdk.exceptions;

public class PayPalException extends Exception {

	private static final long serialVersionUID = 1L;

	public PayPalException(String message, Throwable cause) {
		super(message, cause);
	}
}
