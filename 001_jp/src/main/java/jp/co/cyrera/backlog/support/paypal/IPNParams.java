package jp.co.cyrera.backlog.support.paypal;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * IPNParams.
 * </p>
 *
 */
public class IPNParams implements Serializable {

	private static final long serialVersionUID = -7441111230139033105L;

	private Log log = LogFactory.getLog(getClass());

	private Map<String, String> params;

	private boolean error;

	/**
	 * <p>
	 * Constructor for IPNParams.
	 * </p>
	 *
	 * @param requestParameterMap a {@link java.util.Map} object.
	 */
	public IPNParams(Map<String, String[]> requestParameterMap) {
		Map<String, String> m = new HashMap<>();
		for (Map.Entry<String, String[]> entry : requestParameterMap.entrySet()) {
			String key = entry.getKey();
			String[] value = entry.getValue();
			if (ArrayUtils.isEmpty(value)) {
				m.put(key, "");
			} else {
				m.put(key, value[0]);
			}
		}

		this.params = Collections.unmodifiableMap(m);
		this.error = false;
	}

	/**
	 * <p>
	 * getTxnType.
	 * </p>
	 *
	 * @return a {@link java.lang.String} object.
	 */
	public final String getTxnType() {
		return get("txn_type");
	}

	/**
	 * <p>
	 * getCustom.
	 * </p>
	 *
	 * @return a {@link java.lang.String} object.
	 */
	public final String getCustom() {
		return get("custom");
	}

	/**
	 * <p>
	 * getRecurringPaymentId.
	 * </p>
	 *
	 * @return a {@link java.lang.String} object.
	 */
	public final String getRecurringPaymentId() {
		return get("recurring_payment_id");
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
		return params.get(name);
	}

	/**
	 * <p>
	 * getAsDate.
	 * </p>
	 *
	 * @param name a {@link java.lang.String} object.
	 * @return a {@link java.util.Date} object.
	 */
	public Date getAsDate(String name) {
		String value = get(name);
		DateFormat format = new SimpleDateFormat("HH:mm:ss MMM dd, yyyy z", Locale.ENGLISH);
		ParsePosition pos = new ParsePosition(0);
		Date ret = format.parse(value, pos);
		int idx = pos.getErrorIndex();
		if (idx != -1 && log.isDebugEnabled()) {
			log.debug("error index (" + idx + ") at " + value);
		}
		return ret;
	}

	/**
	 * <p>
	 * getCustomAsJson.
	 * </p>
	 *
	 * @return a {@link org.json.JSONObject} object.
	 */
	public JSONObject getCustomAsJson() {
		String custom = getCustom();
		try {
			return new JSONObject(custom);
		} catch (JSONException e) {
			if (log.isDebugEnabled()) {
				log.debug(e);
			}
		}
		return null;
	}

	/**
	 * <p>
	 * getAsNumber.
	 * </p>
	 *
	 * @param name a {@link java.lang.String} object.
	 * @param <T> a T object.
	 * @return a T object.
	 */
	@SuppressWarnings("unchecked")
	public <T extends Number> T getAsNumber(String name) {
		String value = get(name);
		DecimalFormat df = new DecimalFormat("#,###.##");
		df.setParseBigDecimal(true);
		try {
			return (T) df.parse(value);
		} catch (ParseException e) {
			if (log.isDebugEnabled()) {
				log.debug(e);
			}
		}
		return null;
	}

	/**
	 * <p>
	 * toContent.
	 * </p>
	 *
	 * @return a {@link java.lang.String} object.
	 */
	public String toContent() {
		ContentBuilder builder = new ContentBuilder();
		Set<String> keySet = new TreeSet<>(this.params.keySet());
		for (String key : keySet) {
			builder.put(key, params.get(key));
		}
		return builder.get();
	}

	/**
	 * <p>
	 * setError.
	 * </p>
	 *
	 * @param error a boolean.
	 */
	public void setError(boolean error) {
		this.error = error;
	}

	/**
	 * <p>
	 * isError.
	 * </p>
	 *
	 * @return a boolean.
	 */
	public boolean isError() {
		return error;
	}

	private static class ContentBuilder {
		StringBuilder buf;

		ContentBuilder() {
			reset();
		}

		void reset() {
			buf = new StringBuilder();
		}

		ContentBuilder put(String name, String value) {
			buf.append("\"" + name + "\"");
			buf.append(":");
			buf.append("\"" + value + "\"");
			buf.append(",");
			return this;
		}

		String get() {
			String body = StringUtils.removeEnd(buf.toString(), ",");
			reset();
			return "{" + body + "}";
		}
	}

}
