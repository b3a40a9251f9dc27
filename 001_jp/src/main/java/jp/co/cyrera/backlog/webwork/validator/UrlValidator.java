/*
 * Validates an optional string field as an HTTP URL. When ignoreUserInfo is set, user info is
 * taken out first. When checkURI is set, the value must also parse as a java.net.URI that
 * URIHelper does not reject. Blank or whitespace-only values pass.
 */
package jp.co.cyrera.backlog.webwork.validator;

import com.opensymphony.xwork.validator.ValidationException;
import com.opensymphony.xwork.validator.validators.FieldValidatorSupport;

import java.net.URI;
import java.net.URISyntaxException;

import jp.co.cyrera.backlog.support.URIHelper;

public class UrlValidator extends FieldValidatorSupport {

	private boolean checkURI = false;
	private boolean ignoreUserInfo = false;

	@Override
	public void validate(Object object) throws ValidationException {
		String fieldName = getFieldName();
		String value = (String) getFieldValue(fieldName, object);

		if (value == null || value.trim().length() == 0) {
			return;
		}

		if (ignoreUserInfo) {
			value = URIHelper.takeOutUserInfo(value);
		}

		if (!URIHelper.isHttpUrl(value)) {
			addFieldError(fieldName, object);
		}
		// A value that fails to parse is treated the same as one that isBadURI rejects.
		if (checkURI) {
			boolean bad = false;
			try {
				bad = URIHelper.isBadURI(new URI(value));
			} catch (URISyntaxException e) {
				bad = true;
			}
			if (bad) {
				addFieldError(fieldName, object);
			}
		}
	}

	public void setCheckURI(boolean checkURI) {
		this.checkURI = checkURI;
	}

	public boolean isCheckURI() {
		return checkURI;
	}

	public boolean isIgnoreUserInfo() {
		return ignoreUserInfo;
	}

	public void setIgnoreUserInfo(boolean ignoreUserInfo) {
		this.ignoreUserInfo = ignoreUserInfo;
	}

}
