/*
 * Base for list-attribute validators. It reads the selected ids from the validator's own field and
 * the free text from "ListAttributeValue_otherText" on the same object.
 */
package jp.co.cyrera.backlog.webwork.validator;

import com.opensymphony.xwork.validator.ValidationException;
import com.opensymphony.xwork.validator.validators.FieldValidatorSupport;

import java.util.List;

abstract class ListAttributeValidatorSupport extends FieldValidatorSupport {
	/**
	 * The unchecked cast is not checked per element, so a list of another element type fails only
	 * when its elements are read as Integer.
	 */
	@SuppressWarnings("unchecked")
	protected List<Integer> getIdentities(Object object) throws ValidationException {
		return (List<Integer>) getFieldValue(getFieldName(), object);
	}
	protected String getOtherText(Object object) throws ValidationException {
		return (String) getFieldValue("ListAttributeValue_otherText", object);
	}
}
