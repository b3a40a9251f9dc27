/*
 * Maps one row of the issue_attribute_value table: a value for one attribute of an issue, stored
 * as an identity number, a text, a number or a date. It can hold both related objects, the
 * IssueAttribute and the Attribute, next to their ids, and the constants describe how those
 * relations join.
 */
package jp.co.cyrera.backlog.entity;

import java.util.Date;

/**
 * Entity for the issue_attribute_value table.
 */
public class IssueAttributeValue extends Entity implements Identity {

	private static final long serialVersionUID = 1L;

	public static final String TABLE = "issue_attribute_value";

	/**
	 * Names IDENTITY_VALUE as the column for the identity field.
	 */
	public static final String identity_COLUMN = "IDENTITY_VALUE";

	/**
	 * Relation 0 joins ISSUE_ATTRIBUTE_ID to the issueAttribute object's ID, and relation 1 joins
	 * ATTRIBUTE_ID to the attribute object's ID.
	 */
	public static final int issueAttribute_RELNO = 0;
	public static final String issueAttribute_RELKEYS = "ISSUE_ATTRIBUTE_ID:ID";
	public static final int attribute_RELNO = 1;
	public static final String attribute_RELKEYS = "ATTRIBUTE_ID:ID";

	private Integer id;
	private Integer issueAttributeId;
	private Integer attributeId;
	/**
	 * The identity, text, number and date slots are all nullable, so a row can fill any mix of
	 * them; nothing here enforces that exactly one is set.
	 */
	private Integer identity;
	private String text;
	private Double number;
	private Date date;
	private IssueAttribute issueAttribute;
	private Attribute attribute;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public Integer getIssueAttributeId() {
		return issueAttributeId;
	}

	public void setIssueAttributeId(Integer issueAttributeId) {
		this.issueAttributeId = issueAttributeId;
	}

	public Integer getAttributeId() {
		return attributeId;
	}

	public void setAttributeId(Integer attributeId) {
		this.attributeId = attributeId;
	}

	public Integer getIdentity() {
		return identity;
	}

	public void setIdentity(Integer identity) {
		this.identity = identity;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public Double getNumber() {
		return number;
	}

	public void setNumber(Double number) {
		this.number = number;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public IssueAttribute getIssueAttribute() {
		return issueAttribute;
	}

	public void setIssueAttribute(IssueAttribute issueAttribute) {
		this.issueAttribute = issueAttribute;
	}

	public Attribute getAttribute() {
		return attribute;
	}

	public void setAttribute(Attribute attribute) {
		this.attribute = attribute;
	}

}
