// Stand-in for the classic PayPal Java SDK (paypal_base; com.paypal.sdk, served by no registry):
// reads a name-value response string "NAME=value&..." (URL-encoded) into a map.
package com.paypal.sdk.core.nvp;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import com.paypal.sdk.exceptions.PayPalException;

public class NVPDecoder {

	private final Map<String, String> pairs = new HashMap<String, String>();

	public void decode(String response) throws PayPalException {
		try {
			for (String pair : response.split("&")) {
				if (pair.isEmpty())
					continue;
				int eq = pair.indexOf('=');
				String name = eq < 0 ? pair : pair.substring(0, eq);
				String value = eq < 0 ? "" : pair.substring(eq + 1);
				pairs.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			throw new PayPalException(e.getMessage(), e);
		}
	}

	public String get(String name) {
		return pairs.get(name);
	}
}
