/*
 * Applies the inherited length check to the list's "other" text instead of the field. The text is
 * placed in a map under the field name and that map is validated, so the superclass reads it as
 * the field value. Null text skips the check.
 */
package jp.co.cyrera.backlog.webwork.validator;

import com.opensymphony.xwork.validator.ValidationException;
import com.opensymphony.xwork.validator.validators.StringLengthFieldValidator;

import java.util.HashMap;
import java.util.Map;

class OtherTextStringLengthFieldValidator extends StringLengthFieldValidator {
	@Override
	public void validate(Object object) throws ValidationException {
		String val = (String) getFieldValue("ListAttributeValue_otherText", object);
		if (val == null) return;
		Map<String, String> ctx = new HashMap<String, String>();
		ctx.put(getFieldName(), val);
		super.validate(ctx);
	}
}
