package jp.co.cyrera.backlog.support.paypal;

import com.paypal.sdk.core.nvp.NVPEncoder;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * <p>
 * APIRequest.
 * </p>
 *
 */
public class APIRequest implements Serializable {

	private static final long serialVersionUID = 1367471672053112963L;

	private Map<String, String> params = new HashMap<>();
	private int index;

	/**
	 * <p>
	 * Constructor for APIRequest.
	 * </p>
	 */
	public APIRequest() {
		index = 0;
	}

	/**
	 * <p>
	 * add.
	 * </p>
	 *
	 * @param name a {@link java.lang.String} object.
	 * @param value a {@link java.lang.String} object.
	 * @return a {@link jp.co.cyrera.backlog.support.paypal.APIRequest} object.
	 */
	public APIRequest add(String name, String value) {
		params.put(name, value);
		return this;
	}

	/**
	 * <p>
	 * iadd.
	 * </p>
	 *
	 * @param name a {@link java.lang.String} object.
	 * @param value a {@link java.lang.String} object.
	 * @return a {@link jp.co.cyrera.backlog.support.paypal.APIRequest} object.
	 */
	public APIRequest iadd(String name, String value) {
		return add(name + index, value);
	}

	/**
	 * <p>
	 * fadd.
	 * </p>
	 *
	 * @param name a {@link java.lang.String} object.
	 * @param value a {@link java.lang.String} object.
	 * @return a {@link jp.co.cyrera.backlog.support.paypal.APIRequest} object.
	 */
	public APIRequest fadd(String name, String value) {
		return add(String.format(name, index), value);
	}

	/**
	 * <p>
	 * increment.
	 * </p>
	 */
	public void increment() {
		index++;
	}

	NVPEncoder get() {
		NVPEncoder encoder = new NVPEncoder();
		for (Map.Entry<String, String> entry : params.entrySet()) {
			encoder.add(entry.getKey(), entry.getValue());
		}
		return encoder;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		String result = null;
		for (Map.Entry<String, String> e : params.entrySet()) {
			if (!StringUtils.isEmpty(e.getKey()) && !StringUtils.isEmpty(e.getValue())) {
				result = (result == null ? "" : result) + e.getKey() + "=" + e.getValue() + ", ";
			}
		}
		return result;
	}
}
