/*
 * Serializable record of one file revision: author name, optional matched user, date, message,
 * path and size. compareTo puts higher revision numbers first whenever a list of these is sorted.
 */
package jp.co.cyrera.backlog.dto.subversion;

import java.io.Serializable;
import java.util.Date;

import jp.co.cyrera.backlog.entity.User;

/**
 * ファイルの履歴の 1 リビジョン。リビジョンの新しい順に並ぶ。
 */
public class FileRevision implements Serializable, Comparable<FileRevision> {
	private static final long serialVersionUID = 1L;

	private long revision;
	private String author;
	/** 作者の Subversion ユーザー名と同じユーザー ID の Backlog ユーザー (いなければ null) */
	private User authorUser;
	private Date date;
	private String message;
	/** そのリビジョンでのファイルのパス */
	private String path;
	private long size;

	public long getRevision() {
		return revision;
	}

	public void setRevision(long revision) {
		this.revision = revision;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public User getAuthorUser() {
		return authorUser;
	}

	public void setAuthorUser(User authorUser) {
		this.authorUser = authorUser;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	/**
	 * 新しいリビジョンが先。
	 */
	@Override
	public int compareTo(FileRevision o) {
		// The arguments are reversed to get descending order. For revisions 5 and 9, comparing 5
		// to 9 gives Long.compare(9, 5) > 0, so 9 sorts before 5. Long.compare also avoids the
		// overflow that subtracting two longs could hit.
		return Long.compare(o.revision, revision);
	}
}
