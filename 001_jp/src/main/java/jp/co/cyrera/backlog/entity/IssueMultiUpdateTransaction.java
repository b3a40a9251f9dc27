/*
 * Maps one row of the issue_multi_update_transaction table, with a Long id, a space id, the
 * request as JSON text and a mail-sent flag.
 */
package jp.co.cyrera.backlog.entity;

/**
 * Entity for the issue_multi_update_transaction table.
 */
public class IssueMultiUpdateTransaction extends Entity implements BigIdentity {

	private static final long serialVersionUID = 1L;

	public static final String TABLE = "issue_multi_update_transaction";

	private Long id;
	private Integer spaceId;
	/**
	 * Kept as raw text; nothing here parses it.
	 */
	private String requestJson;
	/**
	 * Boxed Boolean, so it can be null as well as true or false.
	 */
	private Boolean mailSent;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Integer getSpaceId() {
		return spaceId;
	}

	public void setSpaceId(Integer spaceId) {
		this.spaceId = spaceId;
	}

	public String getRequestJson() {
		return requestJson;
	}

	public void setRequestJson(String requestJson) {
		this.requestJson = requestJson;
	}

	public Boolean getMailSent() {
		return mailSent;
	}

	public void setMailSent(Boolean mailSent) {
		this.mailSent = mailSent;
	}

}
