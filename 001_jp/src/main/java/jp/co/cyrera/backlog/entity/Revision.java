/*
 * Represents one committed revision in a repository: its revision string, message, author name and
 * mail address, an author user id and the commit time. The changed paths travel with it as a list
 * of RevisionChange rows, and each of those points back through its revisionId. getDate returns
 * the same committedOn value. Anything that reads getDate therefore sees the commit time, not the
 * creation time inherited from Entity.
 */
package jp.co.cyrera.backlog.entity;

import java.util.Date;
import java.util.List;

/**
 * Entity for the revision table.
 */
public class Revision extends Entity implements Identity {

	private static final long serialVersionUID = 1L;

	public static final String TABLE = "revision";

	private Integer id;
	private Integer repositoryId;
	private String revision;
	private String message;
	private String author;
	private String authorMailAddress;
	private Integer authorUserId;
	private Date committedOn;
	/**
	 * Filled separately from the row's own columns and null until set. The getter returns the same
	 * list object, so changes made through it are seen by every holder.
	 */
	private List<RevisionChange> revisionChanges;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public Integer getRepositoryId() {
		return repositoryId;
	}

	public void setRepositoryId(Integer repositoryId) {
		this.repositoryId = repositoryId;
	}

	public String getRevision() {
		return revision;
	}

	public void setRevision(String revision) {
		this.revision = revision;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getAuthorMailAddress() {
		return authorMailAddress;
	}

	public void setAuthorMailAddress(String authorMailAddress) {
		this.authorMailAddress = authorMailAddress;
	}

	public Integer getAuthorUserId() {
		return authorUserId;
	}

	public void setAuthorUserId(Integer authorUserId) {
		this.authorUserId = authorUserId;
	}

	public Date getCommittedOn() {
		return committedOn;
	}

	public void setCommittedOn(Date committedOn) {
		this.committedOn = committedOn;
	}

	public List<RevisionChange> getRevisionChanges() {
		return revisionChanges;
	}

	public void setRevisionChanges(List<RevisionChange> revisionChanges) {
		this.revisionChanges = revisionChanges;
	}

	/**
	 * コミット日時
	 */
	public Date getDate() {
		return committedOn;
	}

}
