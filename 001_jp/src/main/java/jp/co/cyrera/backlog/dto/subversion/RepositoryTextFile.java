/*
 * Serializable holder for a text file's full content, its split lines and its MIME type, each set
 * separately.
 */
package jp.co.cyrera.backlog.dto.subversion;

import java.io.Serializable;

/**
 * リポジトリのテキストファイルの内容。
 */
public class RepositoryTextFile implements Serializable {
	private static final long serialVersionUID = 1L;

	private String content;
	/** content を行に分けたもの */
	private String[] contentLines;
	/** svn:mime-type の値 */
	private String mimeType;

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String[] getContentLines() {
		return contentLines;
	}

	public void setContentLines(String[] contentLines) {
		this.contentLines = contentLines;
	}

	public String getMimeType() {
		return mimeType;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}
}
