/*
 * Row of the attachment table holding the file name, size and raw bytes, plus the owning issue
 * both as an id and as a loaded Issue.
 */
package jp.co.cyrera.backlog.entity;

/**
 * Entity for the attachment table.
 */
public class Attachment extends Entity implements Identity, Attachable, ByteContentable {

	private static final long serialVersionUID = 1L;

	public static final String TABLE = "attachment";

	public static final int issue_RELNO = 0;
	/**
	 * Pairs ISSUE_ID here with the issue's ID for the issue relation, which is numbered 0.
	 */
	public static final String issue_RELKEYS = "ISSUE_ID:ID";

	private Integer id;
	private Issue issue;
	private String name;
	private Integer size;
	/**
	 * issueId and issue are separate fields, and setting one does not update the other.
	 */
	private Integer issueId;
	/**
	 * Bytes stored by reference; the Integer size field is kept separately and is not derived from
	 * this array.
	 */
	private byte[] content;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public Issue getIssue() {
		return issue;
	}

	public void setIssue(Issue issue) {
		this.issue = issue;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Integer getSize() {
		return size;
	}

	public void setSize(Integer size) {
		this.size = size;
	}

	public Integer getIssueId() {
		return issueId;
	}

	public void setIssueId(Integer issueId) {
		this.issueId = issueId;
	}

	public byte[] getContent() {
		return content;
	}

	public void setContent(byte[] content) {
		this.content = content;
	}

}
