/*
 * Maps one row of the issue_type table: a named, coloured issue type with a display order,
 * belonging to a project. It is a plain bean with accessors only.
 */
package jp.co.cyrera.backlog.entity;

/**
 * Entity for the issue_type table.
 */
public class IssueType extends Entity implements Identity, Namable, DisplayOrder {

	private static final long serialVersionUID = 1L;

	public static final String TABLE = "issue_type";

	private Integer id;
	/**
	 * Unlike DefaultIssueType, which is keyed by lang, these rows belong to a project.
	 */
	private Integer projectId;
	private String name;
	private String color;
	private Integer displayOrder;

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

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}

	public Integer getDisplayOrder() {
		return displayOrder;
	}

	public void setDisplayOrder(Integer displayOrder) {
		this.displayOrder = displayOrder;
	}

}
