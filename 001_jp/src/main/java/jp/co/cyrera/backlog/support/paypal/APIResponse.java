/*
 * Wraps a decoded NVP reply and gives named access to its fields. isError classifies the ACK
 * value, isInternalError checks the first error code of an error reply, and dump formats chosen
 * fields into one line for logging.
 */
package jp.co.cyrera.backlog.support.paypal;

import com.paypal.sdk.core.nvp.NVPDecoder;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * <p>
 * APIResponse.
 * </p>
 *
 */
public class APIResponse implements Serializable {

	private static final long serialVersionUID = 2013482833276890539L;

	/**
	 * Warning counts as an error here, so callers treat a Warning reply like a failure.
	 */
	private static Set<String> ERROR_ACKS;

	static final String INTERNAL_ERROR_CODE = "10001";

	static String[] ERROR_FIELDS = {
			"ACK",
			"TIMESTAMP",
			"CORRELATIONID",
			"VERSION",
			"BUILD",
			"L_ERRORCODE0",
			"L_SHORTMESSAGE0",
			"L_LONGMESSAGE0",
			"L_SEVERITYCODE0",
	};

	static {
		Set<String> errors = new HashSet<>();
		errors.add("Failure");
		errors.add("FailureWithWarning");
		errors.add("Warning");
		ERROR_ACKS = Collections.unmodifiableSet(errors);
	}

	private NVPDecoder decoder;

	/**
	 * <p>
	 * Constructor for APIResponse.
	 * </p>
	 *
	 * @param decoder a {@link com.paypal.sdk.core.nvp.NVPDecoder} object.
	 */
	public APIResponse(NVPDecoder decoder) {
		this.decoder = decoder;
	}

	/**
	 * <p>
	 * get.
	 * </p>
	 *
	 * @param name a {@link java.lang.String} object.
	 * @return a {@link java.lang.String} object.
	 */
	public String get(String name) {
		return decoder.get(name);
	}

	boolean isError() {
		String ack = decoder.get("ACK");
		if (StringUtils.isEmpty(ack)) {
			// A missing or empty ACK throws rather than being read as success.
			throw new IllegalStateException("ACK not found, check if API call is done or not");
		}
		return ERROR_ACKS.contains(ack);
	}

	boolean isInternalError() {
		if (!isError()) {
			// Precondition: call only on error replies; because isError runs first, a missing ACK
			// throws its own exception before this one.
			throw new IllegalStateException("Do NOT call this method in normal response");
		}
		String code = decoder.get("L_ERRORCODE0");
		// Only the first error entry is checked; later error codes are ignored.
		return INTERNAL_ERROR_CODE.equals(code);
	}

	String dump(String... keys) {
		StringBuilder buf = new StringBuilder();
		int len = keys.length;
		for (int i = 0; i < len; i++) {
			String key = keys[i];
			// Example: dump("ACK", "L_ERRORCODE0") on a failed reply gives
			// "ACK=Failure,L_ERRORCODE0=10001", with commas only between pairs.
			buf.append(key + "=").append(decoder.get(key));
			if (i < len - 1) {
				buf.append(",");
			}
		}
		return buf.toString();
	}

}
