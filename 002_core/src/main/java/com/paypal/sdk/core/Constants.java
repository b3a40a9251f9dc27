package com.paypal.sdk.core;

/**
 * Shared SDK settings. As compile-time constants they are inlined into callers, so a change needs
 * callers recompiled. API_SOURCE evaluates to "PAYPAL_JAVA_SDK_76.0".
 */
public class Constants {
	/** The flag for trusting all certificates. */
	public static final boolean TRUST_ALL = false;

	/** The default PayPal API version. */
	public static final String DEFAULT_API_VERSION = "76.0";

	/** The PayPal SDK API source. */
	public static final String API_SOURCE = "PAYPAL_JAVA_SDK_" + DEFAULT_API_VERSION;

	/** The default timeout for HTTP connections. */
	public static final int TIMEOUT = 60000;

	/** The default maximum number of retries. */
	public static final int MAXIMUM_RETRIES = 0;

	/** The default delay time between retries. */
	public static final int DELAY_TIME = 2000;

	/** The location for the NVP endpoints. */
	public static final String NVP_ENDPOINTS = "wsdl/paypal-endpoints-nvp.xml";

	/** The PayPal Domain. */
	public static final String PAYPAL_DOMAIN = "paypal.com";
}
