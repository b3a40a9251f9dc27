package jp.co.cyrera.peapatch.exception;

/**
 * Unchecked, so methods throw it without declaring it; every constructor passes straight to
 * RuntimeException.
 */
public class PeaPatchException extends RuntimeException {

	/** serial version UID */
	private static final long serialVersionUID = -3885345799011152000L;

	/**
	 * コンストラクタ
	 * 
	 * @param msg
	 *            メッセージ
	 */
	public PeaPatchException(String msg) {
		super(msg);
	}

	/**
	 * コンストラクタ
	 * 
	 * @param throwable
	 *            例外
	 */
	public PeaPatchException(Throwable throwable) {
		super(throwable);
	}

	/**
	 * コンストラクタ
	 * 
	 * @param msg
	 *            メッセージ
	 * @param throwable
	 *            例外
	 */
	public PeaPatchException(String msg, Throwable throwable) {
		super(msg, throwable);
	}
}
