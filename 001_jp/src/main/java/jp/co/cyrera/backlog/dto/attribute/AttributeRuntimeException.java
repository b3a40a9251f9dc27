/*
 * Unchecked error for attribute handling. Each constructor passes a message key, optionally with
 * arguments or a cause, on to BacklogRuntimeException.
 */
package jp.co.cyrera.backlog.dto.attribute;

import jp.co.cyrera.backlog.BacklogRuntimeException;

/**
 * BacklogのException
 * 
 */
public class AttributeRuntimeException extends BacklogRuntimeException {

	private static final long serialVersionUID = 3938478083919476414L;

	public AttributeRuntimeException(String messageKey) {
		super(messageKey);
	}

	public AttributeRuntimeException(String messageKey, Object[] args) {
		super(messageKey, args);
	}
	
	public AttributeRuntimeException(String messageKey, Throwable cause) {
		super(messageKey, cause);
	}

}
