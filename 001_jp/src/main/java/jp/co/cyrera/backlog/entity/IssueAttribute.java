/*
 * Maps one row of the issue_attribute table, linking an issue to an attribute, and can hold the
 * related Issue object alongside its id.
 */
package jp.co.cyrera.backlog.entity;

/**
 * Entity for the issue_attribute table.
 */
public class IssueAttribute extends Entity implements Identity {

	private static final long serialVersionUID = 1L;

	public static final String TABLE = "issue_attribute";

	/**
	 * Relation 0 pairs this row's ISSUE_ID column with the ID of the issue held in the issue
	 * field.
	 */
	public static final int issue_RELNO = 0;
	public static final String issue_RELKEYS = "ISSUE_ID:ID";

	private Integer id;
	private Integer issueId;
	private Integer attributeId;
	private Issue issue;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public Integer getIssueId() {
		return issueId;
	}

	public void setIssueId(Integer issueId) {
		this.issueId = issueId;
	}

	public Integer getAttributeId() {
		return attributeId;
	}

	public void setAttributeId(Integer attributeId) {
		this.attributeId = attributeId;
	}

	public Issue getIssue() {
		return issue;
	}

	public void setIssue(Issue issue) {
		this.issue = issue;
	}

}
