/*
 * Maps one row of the default_issue_type table: a named, coloured, ordered issue type keyed by
 * language instead of by project. It is a plain bean with accessors only.
 */
package jp.co.cyrera.backlog.entity;

/**
 * Entity for the default_issue_type table.
 */
public class DefaultIssueType extends Entity implements Identity, Namable, DisplayOrder {

	private static final long serialVersionUID = 1L;

	public static final String TABLE = "default_issue_type";

	private Integer id;
	/**
	 * Unlike IssueType, which carries a projectId, these rows are told apart by lang.
	 */
	private String lang;
	private String name;
	private Integer displayOrder;
	private String color;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getLang() {
		return lang;
	}

	public void setLang(String lang) {
		this.lang = lang;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Integer getDisplayOrder() {
		return displayOrder;
	}

	public void setDisplayOrder(Integer displayOrder) {
		this.displayOrder = displayOrder;
	}

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}

}
