/*
 * Checked exception carrying a text name, kept apart from the exception message, which callers
 * read through getTextName; one constructor also records a cause.
 */
package jp.co.cyrera.backlog.support.upload;

public class UploadImageException extends Exception{

	private static final long serialVersionUID = 3469633170904153260L;

	public String getTextName() {
		return textName;
	}

	public UploadImageException(String text) {
		this.textName = text;
	}

	private final String textName;

	public UploadImageException(Throwable cause, String textName) {
		super(cause);
		this.textName = textName;
	}
}
