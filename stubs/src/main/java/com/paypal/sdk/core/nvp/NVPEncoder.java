// Stand-in for the classic PayPal Java SDK (paypal_base; com.paypal.sdk, served by no registry):
// builds a name-value request string "NAME=value&..." with URL-encoded values.
package com.paypal.sdk.core.nvp;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

import com.paypal.sdk.exceptions.PayPalException;

public class NVPEncoder {

	private final Map<String, String> pairs = new LinkedHashMap<String, String>();

	public void add(String name, String value) {
		pairs.put(name, value);
	}

	public String encode() throws PayPalException {
		StringBuilder sb = new StringBuilder();
		try {
			for (Map.Entry<String, String> e : pairs.entrySet()) {
				if (sb.length() > 0)
					sb.append('&');
				sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			throw new PayPalException(e.getMessage(), e);
		}
		return sb.toString();
	}
}
