/*
 * Serializable row of a revision number and three strings, all filled by setters; date and author
 * already arrive as text, so nothing here formats them.
 */
package jp.co.cyrera.backlog.dto.subversion;

import java.io.Serializable;

/**
 * プロジェクトの最新リビジョン一覧 (JSON-RPC) の 1 行。日時は表示用に整形した文字列、作者は表示名。
 */
public class LatestRevisionDto implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Primitive long, so it reads 0 if it was never set.
	 */
	private long number;
	/** 100 文字で切ったコミットメッセージ */
	private String message;
	private String date;
	private String author;

	public long getNumber() {
		return number;
	}

	public void setNumber(long number) {
		this.number = number;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}
}
