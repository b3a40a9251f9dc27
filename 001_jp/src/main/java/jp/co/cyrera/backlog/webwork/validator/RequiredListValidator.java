/*
 * Required check for list attributes: it passes when at least one id is selected or the other text
 * is non-empty. A null id list counts as empty.
 */
package jp.co.cyrera.backlog.webwork.validator;

import com.opensymphony.xwork.validator.ValidationException;

import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

class RequiredListValidator extends ListAttributeValidatorSupport {
	public void validate(Object object) throws ValidationException {
		String fieldName = getFieldName();
		List<Integer> identities = getIdentities(object);
		String otherText = getOtherText(object);
		if (CollectionUtils.isEmpty(identities) && StringUtils.isEmpty(otherText)) {
			addFieldError(fieldName, object);
		}
	}
}
