/*
 * Validates a postal-code field. The pattern is chosen from a service type, read from the object
 * through the configured expression: six digits for China, otherwise three digits, an optional
 * hyphen and four digits. Empty values pass.
 */
package jp.co.cyrera.backlog.webwork.validator;

import com.opensymphony.xwork.validator.ValidationException;
import com.opensymphony.xwork.validator.validators.FieldValidatorSupport;

import jp.co.cyrera.backlog.entity.ServiceType;

public class ZipcodeValidator extends FieldValidatorSupport {

	private static final String JA_ZIPCODE_PATTERN = "^[0-9]{3}-?[0-9]{4}$"; // 日本の郵便番号
	private static final String CN_ZIPCODE_PATTERN = "^[0-9]{6}$"; // 中国の郵便番号

	public String expression;

	public void setExpression(String expression) {
		this.expression = expression;
	}

	public String getExpression() {
		return expression;
	}

	@Override
	public void validate(Object object) throws ValidationException {
		String fieldName = getFieldName();
		Object value = getFieldValue(fieldName, object);

		if (value == null || value.toString().length() == 0) {
			return;
		}

		Object serviceType = getFieldValue(expression, object);

		// The message key is held on this validator instance, so each call adds or removes the
		// ".china" suffix to match the pattern in use.
		String regexp = JA_ZIPCODE_PATTERN;
		if (serviceType != null && serviceType instanceof ServiceType && ((ServiceType) serviceType).isChina()) {
			if (((ServiceType) serviceType).isChina()) {
				regexp = CN_ZIPCODE_PATTERN;
				if (!messageKey.endsWith(".china")) {
					setMessageKey(messageKey + ".china");
				}
			}
		} else {
			if (messageKey.endsWith(".china")) {
				setMessageKey(messageKey.replaceAll(".china", ""));
			}
		}
		// Non-string values fail. For example, "123-4567" and "1234567" pass the default pattern,
		// while "123456" passes only the China one.
		if (!(value instanceof String) || !((String) value).matches(regexp)) {
			addFieldError(fieldName, object);
		}
	}

}
