/*
 * Checks a number by formatting it with a DecimalFormat pattern and matching the resulting text
 * against a regular expression. A null value, or an unset format or expression, passes.
 */
package jp.co.cyrera.backlog.webwork.validator;

import com.opensymphony.xwork.validator.ValidationException;
import com.opensymphony.xwork.validator.validators.FieldValidatorSupport;

import java.text.DecimalFormat;

import org.apache.commons.lang.StringUtils;

public class DoubleFormatFieldValidator extends FieldValidatorSupport {
	private String format;
	private String expression;
	
	public void setFormat(String format) {
		this.format = format;
	}

	public void setExpression(String expression) {
		this.expression = expression;
	}

	public void validate(Object object) throws ValidationException {
		String fieldName = getFieldName();
		Object value = getFieldValue(fieldName, object);
		if (value == null) return;
		if (StringUtils.isEmpty(format) || StringUtils.isEmpty(expression)) return;
		DecimalFormat decimalFormat = new DecimalFormat(format);
		// DecimalFormat.format accepts Number values and throws IllegalArgumentException for other
		// types. With the factory's settings, 123456789.0 becomes "123456789" and fails the
		// eight-digit limit.
		String formatted = decimalFormat.format(value);
		if (!formatted.matches(expression)) {
			addFieldError(fieldName, object);
		}
	}
}
