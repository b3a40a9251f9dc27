// Stand-in for the classic PayPal Java SDK (paypal_base; com.paypal.sdk, served by no registry):
// API credentials and environment of the merchant.
package com.paypal.sdk.profiles;

public class APIProfile {

	private String apiUsername;
	private String apiPassword;
	private String signature;
	private String environment;
	private String subject;

	public void setAPIUsername(String apiUsername) {
		this.apiUsername = apiUsername;
	}

	public void setAPIPassword(String apiPassword) {
		this.apiPassword = apiPassword;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}

	public void setEnvironment(String environment) {
		this.environment = environment;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}
}
