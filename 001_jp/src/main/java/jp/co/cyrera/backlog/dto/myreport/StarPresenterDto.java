/*
 * Extends User with a star count and the image fields, so a single object carries both the user's
 * data and what the mail needs to show that user.
 */
package jp.co.cyrera.backlog.dto.myreport;

import java.io.File;

import jp.co.cyrera.backlog.entity.User;

/**
 * 先週スターを付けたユーザーと、付けたスターの数。メールに埋め込む画像のファイルと Content-ID を持つ。
 */
public class StarPresenterDto extends User {

	private static final long serialVersionUID = 1L;

	private int count;

	private String cid;

	private File file;

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	/**
	 * Text form of count for templates; for example, 7 becomes "7".
	 */
	public String getCountStr() {
		return String.valueOf(count);
	}

	public String getCid() {
		return cid;
	}

	public void setCid(String cid) {
		this.cid = cid;
	}

	public File getFile() {
		return file;
	}

	public void setFile(File file) {
		this.file = file;
	}
}
