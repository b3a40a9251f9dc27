// Stand-in for the classic PayPal Java SDK (paypal_base; com.paypal.sdk, served by no registry):
// makes an API profile for signature credentials.
package com.paypal.sdk.profiles;

import com.paypal.sdk.exceptions.PayPalException;

public class ProfileFactory {

	public static APIProfile createSignatureAPIProfile() throws PayPalException {
		return new APIProfile();
	}
}
