/*
 * Builds a date attribute definition from the attribute's property JSON: the initial-value mode,
 * shift and date, plus optional min and max bounds. It validates them and writes them back as
 * JSON. Any failed check throws AttributeRuntimeException with a message key, so construction
 * either yields a consistent definition or fails.
 */
package jp.co.cyrera.backlog.dto.attribute;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.co.cyrera.backlog.entity.Attribute;

import org.apache.commons.lang.time.DateUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class DateAttributeDef extends AttributeDef {

	private static final long serialVersionUID = 7319135092025261338L;

	private static final String JSON_FORMAT = "\"initialValueType\" : %d, \"initialShift\": %d";

	/**
	 * Used for parsing and formatting here and by DateAttributeQuery and DateAttributeValue, so
	 * stored and submitted dates share one day-level pattern.
	 */
	static final String DATE_FORMAT = "yyyy/MM/dd";

	/** 当日固定 */
	private static final int INITIAL_VALUE_TYPE_TODAY = 1;
	/** ずらし */
	private static final int INITIAL_VALUE_TYPE_SHIFT = 2;
	/** 特定日 */
	private static final int INITIAL_VALUE_TYPE_SPECIFIC = 3;

	/**
	 * Zero means no mode is set; otherwise it must be one of the three constants above.
	 */
	private int initialValueType;
	private int initialShift;
	private Date initialDate;

	private Date min;
	private Date max;

	DateAttributeDef(Attribute attr) throws JSONException {
		super(attr);

		validateJson(attr);

		JSONObject jsonObject = new JSONObject(attr.getPropertyJson());
		initialValueType = jsonObject.optInt("initialValueType", 0);
		// Zero skips validation, so an absent key is allowed; any other number outside 1 to 3 is
		// rejected.
		if (initialValueType != 0) {
			checkInitialValueType();
		}
		initialShift = jsonObject.optInt("initialShift", 0);
		// A missing or unparseable date becomes null here rather than failing.
		initialDate = toDate(jsonObject.optString("initialDate"));
		min = toDate(jsonObject.optString("min"));
		max = toDate(jsonObject.optString("max"));
		checkConsistency();

	}

	private void checkInitialValueType() {
		validateIntValue(
				initialValueType,
				"err.attribute.date.initial",
				INITIAL_VALUE_TYPE_TODAY,
				INITIAL_VALUE_TYPE_SHIFT,
				INITIAL_VALUE_TYPE_SPECIFIC
				);
	}

	private void checkConsistency() {
		if (min != null && max != null) {
			// The bounds must fall on different days with min first; the same day is rejected too,
			// so a valid range spans at least two days.
			if (DateUtils.isSameDay(min, max) || min.after(max)) {
				throw new AttributeRuntimeException("err.attribute.date.min.invalid");
			}
		}

		// The initial date is bounds-checked only when a bound exists; a date equal to min or max
		// passes, because before and after are strict.
		if (isRangeCheckRequired() && initialDate != null) {
			if (min != null && initialDate.before(min)) {
				throw new AttributeRuntimeException("err.attribute.date.initial.min");
			}

			if (max != null && initialDate.after(max)) {
				throw new AttributeRuntimeException("err.attribute.date.initial.max");
			}
		}

		// Mode 3 (a specific date) requires a parsed initialDate.
		if (initialValueType == INITIAL_VALUE_TYPE_SPECIFIC && initialDate == null) {
			throw new AttributeRuntimeException("err.attribute.date.initial.specific");
		}
	}


	public int getInitialValueType() {
		return initialValueType;
	}

	public int getInitialShift() {
		return initialShift;
	}

	public Date getInitialDate() {
		return initialDate;
	}

	public Date getMax() {
		return max;
	}

	public Date getMin() {
		return min;
	}

	public boolean isRangeCheckRequired() {
		return max != null || min != null;
	}

	private static Date toDate(String value) {
		if (value == null) {
			return null;
		}
		SimpleDateFormat fmt = new SimpleDateFormat(DATE_FORMAT);
		try {
			return fmt.parse(value);
		}
		catch(ParseException e) {
			return null;
		}
	}

	/**
	 * Returns a new instance on each call because SimpleDateFormat keeps mutable state and is not
	 * thread-safe.
	 */
	public static final DateFormat getFormat() {
		return new SimpleDateFormat(DATE_FORMAT);
	}

	@Override
	public Integer getAttributeFieldTypeId() {
		return 4;
	}

	@Override
	protected String getJSONBody() {
		return appendJSON(toPropertyJson());
	}

	/**
	 * Appends a quoted %s placeholder for the key and adds the formatted date to args in the same
	 * order; a null date adds nothing.
	 */
	private void checkAndAdd(String key, Date value, StringBuilder buf, List<Object> args) {
		if (value != null) {
			// buf always starts with JSON_FORMAT, so in toPropertyJson this separator is always
			// written.
			if (buf.length() > 0) {
				buf.append(", ");
			}

			SimpleDateFormat fmt = new SimpleDateFormat(DATE_FORMAT);
			buf.append("\"" + key + "\" : \"%s\"");
			args.add(fmt.format(value));
		}
	}

	@Override
	protected String toPropertyJson() {
		// Placeholders and args grow together: with only max set, the pattern ends in , "max" :
		// "%s" and args are [initialValueType, initialShift, formatted max].
		StringBuilder buf = new StringBuilder(JSON_FORMAT);
		List<Object> args = new ArrayList<Object>();
		args.add(initialValueType);
		args.add(initialShift);

		checkAndAdd("initialDate", initialDate, buf, args);
		checkAndAdd("min", min, buf, args);
		checkAndAdd("max", max, buf, args);

		return String.format(buf.toString(), args.toArray());
	}

}
