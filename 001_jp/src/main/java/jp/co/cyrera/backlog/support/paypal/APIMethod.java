/*
 * Sends one named NVP API call through the PayPal SDK and turns the reply into an APIResponse. The
 * constructor builds a signature profile from the PaypalResource properties. execute copies the
 * request's parameters into an encoder, adds VERSION and METHOD, and hands it to doExecute.
 * doExecute returns successful replies, throws at once on ordinary errors, and re-sends the same
 * encoder after a one-second pause while the reply reports the internal error code.
 */
package jp.co.cyrera.backlog.support.paypal;

import com.paypal.sdk.core.nvp.NVPDecoder;
import com.paypal.sdk.core.nvp.NVPEncoder;
import com.paypal.sdk.exceptions.PayPalException;
import com.paypal.sdk.profiles.APIProfile;
import com.paypal.sdk.profiles.ProfileFactory;
import com.paypal.sdk.services.NVPCallerServices;

import java.io.Serializable;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>
 * APIMethod.
 * </p>
 *
 */
public class APIMethod implements Serializable {

	private static final long serialVersionUID = -14334896203537936L;

	private static final Log LOG = LogFactory.getLog(APIMethod.class);

	/**
	 * Retries after the first attempt, so one execute makes at most four calls in total.
	 */
	private static final int RETRY_COUNT = 3;

	private String method;
	private NVPCallerServices caller;

	/**
	 * <p>
	 * Constructor for APIMethod.
	 * </p>
	 *
	 * @param method a {@link java.lang.String} object.
	 */
	public APIMethod(String method) {
		this.method = method;
		this.caller = new NVPCallerServices();
		try {
			APIProfile profile = ProfileFactory.createSignatureAPIProfile();
			profile.setAPIUsername(PaypalResource.prop("APIUsername"));
			profile.setAPIPassword(PaypalResource.prop("APIPassword"));
			profile.setSignature(PaypalResource.prop("Signature"));
			profile.setEnvironment(PaypalResource.prop("Environment"));
			profile.setSubject("");
			caller.setAPIProfile(profile);
		} catch (PayPalException e) {
			LOG.error(e.getMessage());
			// Any profile setup failure surfaces as an unchecked exception from the constructor.
			throw new RuntimeException(e);
		}
	}

	/**
	 * <p>
	 * execute.
	 * </p>
	 *
	 * @return a {@link jp.co.cyrera.backlog.support.paypal.APIResponse} object.
	 */
	public APIResponse execute() {
		return execute(new APIRequest());
	}

	/**
	 * <p>
	 * execute.
	 * </p>
	 *
	 * @param request a {@link jp.co.cyrera.backlog.support.paypal.APIRequest} object.
	 * @return a {@link jp.co.cyrera.backlog.support.paypal.APIResponse} object.
	 */
	public APIResponse execute(APIRequest request) {
		NVPEncoder encoder = request.get();
		encoder.add("VERSION", PaypalResource.prop("APIVersion"));
		encoder.add("METHOD", method);

		// The retry counter starts at zero, meaning no retries have happened yet.
		return doExecute(encoder, 0);
	}

	APIResponse doExecute(NVPEncoder encoder, int retry) {
		NVPDecoder decoder = new NVPDecoder();
		try {
			String response = caller.call(encoder.encode());
			decoder.decode(response);
			APIResponse ret = new APIResponse(decoder);

			if (!ret.isError()) {
				return ret;
			}

			String message = ret.dump(APIResponse.ERROR_FIELDS);
			LOG.error(message);

			// isInternalError is only reached after isError is true, which it requires; other
			// error codes fail without retrying.
			if (!ret.isInternalError()) {
				throw new RuntimeException(message);
			}

			// Trace: attempts at retry 0, 1 and 2 fail and each recurses; the attempt at retry 3
			// fails and throws.
			if (retry >= RETRY_COUNT) {
				throw new RuntimeException(message);
			}

			retry++;
			LOG.error("retry API call [" + retry + "]");
			sleep();
			// The same encoder is re-encoded on every attempt, so each retry sends the same
			// parameters.
			return doExecute(encoder, retry);

		} catch (PayPalException e) {
			LOG.error(e.getMessage());
			throw new RuntimeException(e);
		}
	}

	private void sleep() {
		try {
			TimeUnit.SECONDS.sleep(1);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

}
