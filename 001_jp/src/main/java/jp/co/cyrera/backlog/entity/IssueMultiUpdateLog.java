/*
 * Maps one row of the issue_multi_update_log table, recording for one issue in a multi-update
 * transaction the comment id and the outcome.
 */
package jp.co.cyrera.backlog.entity;

/**
 * Entity for the issue_multi_update_log table.
 */
public class IssueMultiUpdateLog extends Entity implements Identity {

	private static final long serialVersionUID = 1L;

	public static final String TABLE = "issue_multi_update_log";

	/**
	 * The transactionId field is stored in the TX_ID column, not in a column named after the
	 * field.
	 */
	public static final String transactionId_COLUMN = "TX_ID";

	private Integer id;
	/**
	 * Long, matching the Long id of IssueMultiUpdateTransaction.
	 */
	private Long transactionId;
	private Integer issueId;
	private Integer commentId;
	/**
	 * Boxed Boolean, so the result can be true, false or null when it is not set.
	 */
	private Boolean result;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public Long getTransactionId() {
		return transactionId;
	}

	public void setTransactionId(Long transactionId) {
		this.transactionId = transactionId;
	}

	public Integer getIssueId() {
		return issueId;
	}

	public void setIssueId(Integer issueId) {
		this.issueId = issueId;
	}

	public Integer getCommentId() {
		return commentId;
	}

	public void setCommentId(Integer commentId) {
		this.commentId = commentId;
	}

	public Boolean getResult() {
		return result;
	}

	public void setResult(Boolean result) {
		this.result = result;
	}

}
