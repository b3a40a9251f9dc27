/*
 * Holds one wiki tag name scoped to a project; Page.parseTags creates instances with name and
 * projectId set and id left null.
 */
package jp.co.cyrera.backlog.entity;

/**
 * Entity for the page_tag table.
 */
public class PageTag extends Entity implements Identity, Namable {

	private static final long serialVersionUID = 1L;

	public static final String TABLE = "page_tag";

	private Integer id;
	private Integer projectId;
	/**
	 * Already trimmed when built by Page.parseTags.
	 */
	private String name;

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

}
