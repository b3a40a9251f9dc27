/*
 * Wraps another field validator so that, while it runs, the attribute's label is on the OGNL value
 * stack under "label", HTML-encoded, for use in message texts. The configuration setters forward
 * to the wrapped validator rather than configuring the wrapper itself.
 */
package jp.co.cyrera.backlog.webwork.validator;

import com.opensymphony.util.TextUtils;
import com.opensymphony.xwork.ActionContext;
import com.opensymphony.xwork.util.OgnlValueStack;
import com.opensymphony.xwork.validator.FieldValidator;
import com.opensymphony.xwork.validator.ValidationException;
import com.opensymphony.xwork.validator.ValidatorContext;
import com.opensymphony.xwork.validator.validators.FieldValidatorSupport;

import java.util.HashMap;
import java.util.Map;

class AttributeValidatorSupport extends FieldValidatorSupport {
	FieldValidator delegate;
	private String label;

	public AttributeValidatorSupport(FieldValidator delegate) {
		this.delegate = delegate;
	}
	public String getLabel() {
		return label;
	}
	public void setLabel(String label) {
		this.label = label;
	}
	@Override
	public void setFieldName(String fieldName) {
		delegate.setFieldName(fieldName);
	}

	/**
	 * The given message is ignored; the wrapped validator always receives an empty default
	 * message.
	 */
	@Override
	public void setDefaultMessage(String message) {
		delegate.setDefaultMessage("");
	}

	@Override
	public void setMessageKey(String key) {
		delegate.setMessageKey(key);
	}

	@Override
	public void setValidatorContext(ValidatorContext validatorContext) {
		delegate.setValidatorContext(validatorContext);
	}

	/**
	 * The label map is popped in finally, so the value stack is restored even when the wrapped
	 * validator throws.
	 */
	public void validate(Object object) throws ValidationException {
		OgnlValueStack stack = ActionContext.getContext().getValueStack();
		stack.push(asStackValue());
		try {
			delegate.validate(object);
		} finally {
			stack.pop();
		}
	}

	private Map<String, Object> asStackValue() {
		Map<String, Object> ret = new HashMap<String, Object>();
		ret.put("label", escape(label));
		return ret;
	}

	/**
	 * A null label stays null; any other label is HTML-encoded before it can appear in a message.
	 */
	static String escape(String str) {
		if (str == null) return str;
		return TextUtils.htmlEncode(str);
	}

	@Override
	public String toString() {
		String delegateName = delegate.getClass().getSimpleName();
		StringBuilder buf = new StringBuilder();
		buf.append(this.getClass().getSimpleName());
		buf.append("[ delegate -> ").append(delegateName).append(" ]");
		return buf.toString();
	}
}
