/*
 * Runtime exception for an expired RPC session; each constructor passes a message key, with
 * arguments or a cause, to the superclass.
 */
package jp.co.cyrera.backlog.interceptors;

import jp.co.cyrera.backlog.BacklogRuntimeException;

public class RpcSessionExpireRuntimeException extends BacklogRuntimeException {

    private static final long serialVersionUID = 6159061093367753025L;

    public RpcSessionExpireRuntimeException(String messageKey, Object[] args) {
        super(messageKey, args);
    }

    public RpcSessionExpireRuntimeException(String messageKey, Throwable cause) {
        super(messageKey, cause);
    }

    public RpcSessionExpireRuntimeException(String messageKey) {
        super(messageKey);
    }

}
