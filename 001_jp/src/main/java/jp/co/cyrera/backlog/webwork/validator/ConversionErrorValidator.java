/*
 * Adds a field error when the validated object's "AttributeValue_conversionError" flag is true.
 * Unboxing a null flag throws NullPointerException.
 */
package jp.co.cyrera.backlog.webwork.validator;

import com.opensymphony.xwork.validator.ValidationException;
import com.opensymphony.xwork.validator.validators.FieldValidatorSupport;

class ConversionErrorValidator extends FieldValidatorSupport {
	public void validate(Object object) throws ValidationException {
		String key = "AttributeValue_conversionError";
		Boolean hasError = (Boolean) getFieldValue(key, object);
		if (hasError) {
			addFieldError(getFieldName(), object);
		}
	}
}
