/*
 * Fails when the list's free "other" text is non-empty. Null and empty text both pass; the error
 * is reported under the validator's field name.
 */
package jp.co.cyrera.backlog.webwork.validator;

import com.opensymphony.xwork.validator.ValidationException;

import org.apache.commons.lang.StringUtils;

class OtherTextNullValidator extends ListAttributeValidatorSupport {
	@Override
	public void validate(Object object) throws ValidationException {
		String otherText = getOtherText(object);
		if (StringUtils.isNotEmpty(otherText)) {
			addFieldError(getFieldName(), object);
		}
	}
}
