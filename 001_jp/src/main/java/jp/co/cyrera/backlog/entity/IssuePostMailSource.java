/*
 * Maps one row of the issue_post_mail_source table, linking a mail log entry by id and recording
 * the charset name as a plain string.
 */
package jp.co.cyrera.backlog.entity;

/**
 * Entity for the issue_post_mail_source table.
 */
public class IssuePostMailSource extends Entity implements Identity {

	private static final long serialVersionUID = 1L;

	public static final String TABLE = "issue_post_mail_source";

	private Integer id;
	/**
	 * Refers to an IssuePostMailLog id; only the id is held here, not the related object.
	 */
	private Integer issuePostMailLogId;
	private String charset;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public Integer getIssuePostMailLogId() {
		return issuePostMailLogId;
	}

	public void setIssuePostMailLogId(Integer issuePostMailLogId) {
		this.issuePostMailLogId = issuePostMailLogId;
	}

	public String getCharset() {
		return charset;
	}

	public void setCharset(String charset) {
		this.charset = charset;
	}

}
