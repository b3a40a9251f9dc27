/*
 * Fails when more than one id is selected, or when exactly one id is combined with non-empty other
 * text. For example [3] with "x" fails, while a null list or other text alone passes.
 */
package jp.co.cyrera.backlog.webwork.validator;

import com.opensymphony.xwork.validator.ValidationException;

import java.util.List;

import org.apache.commons.lang.StringUtils;

class SingleListFieldValidator extends ListAttributeValidatorSupport {
	public void validate(Object object) throws ValidationException {
		List<Integer> value = getIdentities(object);
		String otherText = getOtherText(object);
		if (value == null) return;
		if (value.size() > 1 || (value.size() == 1 && StringUtils.isNotEmpty(otherText))) {
			addFieldError(getFieldName(), object);
		}
	}
}
