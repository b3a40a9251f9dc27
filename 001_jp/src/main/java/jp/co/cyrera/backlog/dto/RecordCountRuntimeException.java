/*
 * An application runtime exception that only passes a message key, with optional message
 * parameters, up to BacklogRuntimeException. It adds no state of its own.
 */
package jp.co.cyrera.backlog.dto;

import jp.co.cyrera.backlog.BacklogRuntimeException;

public class RecordCountRuntimeException extends BacklogRuntimeException {

	/**
	 * @doc ApplicationLoggerに初期化パラメータを渡すRuntimeException
	 * @param messageKey
	 */
	public RecordCountRuntimeException(String messageKey) {
		super(messageKey);
	}

	/**
	 * @doc ApplicationLoggerに初期化パラメータを渡すRuntimeException
	 * @param messageKey
	 * @param params
	 */
	public RecordCountRuntimeException(String messageKey, Object[] params) {
		super(messageKey, params);
	}

	private static final long serialVersionUID = -6948782812094637695L;

}
