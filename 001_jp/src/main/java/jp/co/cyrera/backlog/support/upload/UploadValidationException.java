/*
 * Runtime exception for a rejected upload, built from a message and, optionally, the exception
 * that caused it.
 */
package jp.co.cyrera.backlog.support.upload;

/**
 * 添付ファイルがアップロードできない（件数・サイズ・ファイル名・容量の上限に抵触する）場合の例外。
 * メッセージは画面に表示する文言。サービスの内側から投げるので非検査例外。
 */
public class UploadValidationException extends RuntimeException {

	private static final long serialVersionUID = -5312873529478651012L;

	public UploadValidationException(String message) {
		super(message);
	}

	public UploadValidationException(String message, Throwable cause) {
		super(message, cause);
	}
}
