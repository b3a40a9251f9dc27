package jp.co.cyrera.backlog.service;

/**
 * Unchecked error of the XML-RPC API; its message (already localized) is what the client receives
 * as the fault.
 */
public class XmlRpcRuntimeException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public XmlRpcRuntimeException(String message) {
		super(message);
	}

	public XmlRpcRuntimeException(Throwable cause) {
		super(cause);
	}

	public XmlRpcRuntimeException(String message, Throwable cause) {
		super(message, cause);
	}
}
