// Stand-in for the classic PayPal Java SDK (paypal_base; com.paypal.sdk, served by no registry):
// plain billing stand-in: it never reaches PayPal. Every call is answered with a failure
// response (ACK=Failure, not the retried internal error), so no payment ever goes through and
// the web app's own error path runs.
package com.paypal.sdk.services;

import com.paypal.sdk.core.nvp.NVPDecoder;
import com.paypal.sdk.exceptions.PayPalException;
import com.paypal.sdk.profiles.APIProfile;

public class NVPCallerServices {

	private APIProfile profile;

	public void setAPIProfile(APIProfile profile) {
		this.profile = profile;
	}

	public String call(String request) throws PayPalException {
		NVPDecoder req = new NVPDecoder();
		req.decode(request);
		return "ACK=Failure&VERSION=" + (req.get("VERSION") == null ? "" : req.get("VERSION"))
				+ "&L_ERRORCODE0=10002&L_SEVERITYCODE0=Error"
				+ "&L_SHORTMESSAGE0=Payment+unavailable&L_LONGMESSAGE0=This+installation+is+not+connected+to+PayPal%3A+"
				+ (req.get("METHOD") == null ? "" : req.get("METHOD")) + "+unpaid";
	}
}
