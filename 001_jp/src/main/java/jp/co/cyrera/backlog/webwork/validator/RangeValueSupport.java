/*
 * Wraps a single-value validator so it can check both ends of a Range field. The Range is read
 * under the wrapped validator's field name. Each non-null end is validated separately, placed in a
 * one-entry map under that same name, so the wrapped validator finds it as its field value. The
 * setters forward to the wrapped validator, which is why validate reads the name from it.
 */
package jp.co.cyrera.backlog.webwork.validator;

import com.opensymphony.xwork.validator.FieldValidator;
import com.opensymphony.xwork.validator.ValidationException;
import com.opensymphony.xwork.validator.ValidatorContext;
import com.opensymphony.xwork.validator.validators.FieldValidatorSupport;

import java.util.HashMap;
import java.util.Map;

import jp.co.cyrera.backlog.dto.Range;

class RangeValueSupport extends FieldValidatorSupport {
	private FieldValidator delegate;

	RangeValueSupport(FieldValidator delegate) {
		this.delegate = delegate;
	}

	@Override
	public void setFieldName(String fieldName) {
		delegate.setFieldName(fieldName);
	}

	@Override
	public void setDefaultMessage(String message) {
		delegate.setDefaultMessage(message);
	}

	@Override
	public void setMessageKey(String key) {
		delegate.setMessageKey(key);
	}

	@Override
	public void setValidatorContext(ValidatorContext validatorContext) {
		delegate.setValidatorContext(validatorContext);
	}

	public void validate(Object object) throws ValidationException {
		Object value = getFieldValue(delegate.getFieldName(), object);
		// A value that is not a Range throws ClassCastException, and a null range passes.
		Range<?> range = (Range<?>) value;
		if (range == null) return;
		Object begin = range.getBeginValue();
		// Each end is checked on its own. For example, a range with begin 1.5 and no end runs the
		// wrapped validator once, on {field: 1.5}.
		if (begin != null) {
			delegate.validate(toObject(begin));
		}
		Object end = range.getEndValue();
		if (end != null) {
			delegate.validate(toObject(end));
		}
	}

	private Map<String, Object> toObject(Object value) {
		Map<String, Object> ret = new HashMap<String, Object>();
		ret.put(delegate.getFieldName(), value);
		return ret;
	}
}
