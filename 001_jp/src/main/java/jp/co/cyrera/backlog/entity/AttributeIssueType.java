/*
 * Entity row linking an issue type id to an attribute id. Constants name its table, column and
 * relation to the issue type, and the issueType reference is filled only through its setter.
 */
package jp.co.cyrera.backlog.entity;

public class AttributeIssueType extends Entity {
	
	private static final long serialVersionUID = 2709361849634359530L;
	
	public static final String TABLE = "attribute_issue_type";
	public static final String issueTypeId_COLUMN = "ISSUE_TYPE_ID";
	
	public static final int issueType_RELNO = 0;
	/**
	 * Pairs the ISSUE_TYPE_ID column with ID for relation number 0, the issueType field.
	 */
	public static final String issueType_RELKEYS = "ISSUE_TYPE_ID:ID";
	
	private Integer issueTypeId;
	private Integer attributeId;
	
	// rel
	private IssueType issueType; // rel-no:0
	
	public Integer getIssueTypeId() {
		return issueTypeId;
	}
	
	public void setIssueTypeId(Integer issueTypeId) {
		this.issueTypeId = issueTypeId;
	}
	
	public Integer getAttributeId() {
		return attributeId;
	}
	
	public void setAttributeId(Integer attributeId) {
		this.attributeId = attributeId;
	}
	
	public IssueType getIssueType() {
		return issueType;
	}
	
	public void setIssueType(IssueType issueType) {
		this.issueType = issueType;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("issueTypeId=").append(issueTypeId);
		sb.append(",");
		sb.append("attributeId=").append(attributeId);
		sb.append(",");
		// Appends the created and updated fields from Entity after this class's own fields.
		sb.append(super.toString());
		return sb.toString();
	}
	
}
