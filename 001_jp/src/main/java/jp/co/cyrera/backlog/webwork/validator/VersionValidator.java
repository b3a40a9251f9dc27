/*
 * Compares the submitted attribute definition version with the configured one; leaving the
 * configured version unset turns the check off.
 */
package jp.co.cyrera.backlog.webwork.validator;

import com.opensymphony.xwork.validator.ValidationException;
import com.opensymphony.xwork.validator.validators.FieldValidatorSupport;

class VersionValidator extends FieldValidatorSupport {
	private Long version;

	public void setVersion(Long version) {
		this.version = version;
	}

	@Override
	public void validate(Object object) throws ValidationException {
		Long v = (Long) getFieldValue("AttributeValue_attributeVersion", object);
		if (version == null)
			return;
		// A missing submitted version is logged and raised as a ValidationException instead of
		// being reported as a field error.
		if (v == null) {
			String message = "属性定義のバージョンが付与されずに登録処理を行おうとしました " + object;
			log.error(message);
			throw new ValidationException(message);
		}
		if (v.longValue() != version.longValue()) {
			addFieldError(getFieldName(), object);
		}
	}
}
