/*
 * Maps one row of the issue_post_mail_log table: a mail handled under a posting rule for a
 * project, with its address, subject, body, any error text and the issue it relates to. It can
 * hold the related IssuePostMailRule object next to issuePostMailRuleId, joined as the constants
 * describe.
 */
package jp.co.cyrera.backlog.entity;

/**
 * Entity for the issue_post_mail_log table.
 */
public class IssuePostMailLog extends Entity implements Identity {

	private static final long serialVersionUID = 1L;

	public static final String TABLE = "issue_post_mail_log";

	public static final int issuePostMailRule_RELNO = 0;
	/**
	 * Relation 0 joins ISSUE_POST_MAIL_RULE_ID to the ID of the rule held in the issuePostMailRule
	 * field.
	 */
	public static final String issuePostMailRule_RELKEYS = "ISSUE_POST_MAIL_RULE_ID:ID";

	private Integer id;
	private Integer projectId;
	private Integer issuePostMailRuleId;
	/**
	 * Boxed, so it can be null when no issue is recorded.
	 */
	private Integer issueId;
	private String mailAddress;
	private String subject;
	private String body;
	/**
	 * A single string; nothing in this class splits or parses it.
	 */
	private String errors;
	private IssuePostMailRule issuePostMailRule;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public Integer getProjectId() {
		return projectId;
	}

	public void setProjectId(Integer projectId) {
		this.projectId = projectId;
	}

	public Integer getIssuePostMailRuleId() {
		return issuePostMailRuleId;
	}

	public void setIssuePostMailRuleId(Integer issuePostMailRuleId) {
		this.issuePostMailRuleId = issuePostMailRuleId;
	}

	public Integer getIssueId() {
		return issueId;
	}

	public void setIssueId(Integer issueId) {
		this.issueId = issueId;
	}

	public String getMailAddress() {
		return mailAddress;
	}

	public void setMailAddress(String mailAddress) {
		this.mailAddress = mailAddress;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public String getErrors() {
		return errors;
	}

	public void setErrors(String errors) {
		this.errors = errors;
	}

	public IssuePostMailRule getIssuePostMailRule() {
		return issuePostMailRule;
	}

	public void setIssuePostMailRule(IssuePostMailRule issuePostMailRule) {
		this.issuePostMailRule = issuePostMailRule;
	}

}
