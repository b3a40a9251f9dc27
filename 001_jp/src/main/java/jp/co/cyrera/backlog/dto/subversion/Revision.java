/*
 * Serializable record of one revision: its number, author, date, message and changed paths, plus
 * optional neighbouring revision numbers.
 */
package jp.co.cyrera.backlog.dto.subversion;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * Subversion のリビジョン。前後のリビジョン番号は求めたときだけ入り、なければ null。
 */
public class Revision implements Serializable {
	private static final long serialVersionUID = 1L;

	private long number;
	private String author;
	private Date date;
	private String message;
	/**
	 * Stored by reference as given, and null until set.
	 */
	private List<RevisionChangedPath> changedPaths;
	/**
	 * Boxed Long rather than long, so null can mean absent; number, by contrast, defaults to 0.
	 */
	private Long prevNumber;
	private Long nextNumber;

	public long getNumber() {
		return number;
	}

	public void setNumber(long number) {
		this.number = number;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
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

	public List<RevisionChangedPath> getChangedPaths() {
		return changedPaths;
	}

	public void setChangedPaths(List<RevisionChangedPath> changedPaths) {
		this.changedPaths = changedPaths;
	}

	public Long getPrevNumber() {
		return prevNumber;
	}

	public void setPrevNumber(Long prevNumber) {
		this.prevNumber = prevNumber;
	}

	public Long getNextNumber() {
		return nextNumber;
	}

	public void setNextNumber(Long nextNumber) {
		this.nextNumber = nextNumber;
	}
}
