/*
 * A checked exception for the case where a space that is still being created exists. Its four
 * constructors just pass the message and cause on to Exception.
 */
package jp.co.cyrera.backlog.servlet.filters;

/**
 * 作成途中のスペースが存在する場合のException
 * 
 */
public class YetToBeCreatedSpaceException extends Exception {

    private static final long serialVersionUID = 401163358101691508L;

    public YetToBeCreatedSpaceException() {
    }

    public YetToBeCreatedSpaceException(String message, Throwable cause) {
        super(message, cause);
    }

    public YetToBeCreatedSpaceException(String message) {
        super(message);
    }

    public YetToBeCreatedSpaceException(Throwable cause) {
        super(cause);
    }

}
