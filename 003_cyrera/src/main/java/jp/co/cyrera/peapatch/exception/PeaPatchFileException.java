package jp.co.cyrera.peapatch.exception;

/**
 * Unchecked exception carrying an int errorCode, which stays 0 unless a constructor takes one.
 */
public class PeaPatchFileException extends RuntimeException {

    /** serial version UID */
    private static final long serialVersionUID = 6057149148959168408L;

    private int errorCode = 0;

    public int getErrorCode() {
        return errorCode;
    }

    /**
     * コンストラクタ
     *
     * @param throwable
     *            例外
     */
    public PeaPatchFileException(Throwable throwable) {
        // Constructors without a message pass an empty string, so getMessage returns "" rather
        // than null or the cause's text.
        this("", throwable, 0);
    }

    /**
     * コンストラクタ
     *
     * @param errorCode
     *            errorCode
     */
    public PeaPatchFileException(int errorCode) {
        this("", null, errorCode);
    }

    /**
     * コンストラクタ
     *
     * @param msg
     *            メッセージ
     * @param errorCode
     *            errorCode
     */
    public PeaPatchFileException(String msg, int errorCode) {
        this(msg, null, errorCode);
    }

    /**
     * コンストラクタ
     *
     * @param throwable
     *            例外
     * @param errorCode
     *            errorCode
     */
    public PeaPatchFileException(Throwable throwable, int errorCode) {
        this("", throwable, errorCode);
    }

    /**
     * コンストラクタ
     *
     * @param msg
     *            メッセージ
     * @param throwable
     *            例外
     */
    public PeaPatchFileException(String msg, Throwable throwable) {
        this(msg, throwable, 0);
    }

    /**
     * コンストラクタ
     * @param msg
     *            メッセージ
     * @param throwable
     *            例外
     * @param errorCode
     *            errorCode
     */
    public PeaPatchFileException(String msg, Throwable throwable, int errorCode) {
        super(msg, throwable);
        this.errorCode = errorCode;
    }
}
