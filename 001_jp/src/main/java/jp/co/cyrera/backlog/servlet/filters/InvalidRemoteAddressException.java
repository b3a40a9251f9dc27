/*
 * Checked exception with an optional message; without one the message is null.
 */
package jp.co.cyrera.backlog.servlet.filters;

/**
 * 接続元の IP アドレスがスペースのアクセス制限で許可されていない場合の Exception
 */
public class InvalidRemoteAddressException extends Exception {

    private static final long serialVersionUID = -2391848155304731746L;

    public InvalidRemoteAddressException() {
    }

    public InvalidRemoteAddressException(String message) {
        super(message);
    }
}
