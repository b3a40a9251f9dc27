/*
 * Describes one repository of a project: its type, name, description, hook URL and display order.
 * The owning Project can be attached as an object next to projectId. Implementing Identity,
 * Namable and DisplayOrder lets shared code treat it by id, name and order. Nothing here keeps
 * projectId and project in step, so whoever loads or sets one must set the other.
 */
package jp.co.cyrera.backlog.entity;

/**
 * Entity for the repository table.
 */
public class Repository extends Entity implements Identity, Namable, DisplayOrder {

	private static final long serialVersionUID = 1L;

	public static final String TABLE = "repository";

	/**
	 * Relation 0 ties the project field to a related row through the key string below, which pairs
	 * this table's PROJECT_ID column with ID.
	 */
	public static final int project_RELNO = 0;
	public static final String project_RELKEYS = "PROJECT_ID:ID";

	private Integer id;
	private Integer projectId;
	private Integer type;
	private String name;
	private String description;
	private String hookUrl;
	private Integer displayOrder;
	private Project project;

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

	public Integer getType() {
		return type;
	}

	public void setType(Integer type) {
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getHookUrl() {
		return hookUrl;
	}

	public void setHookUrl(String hookUrl) {
		this.hookUrl = hookUrl;
	}

	public Integer getDisplayOrder() {
		return displayOrder;
	}

	public void setDisplayOrder(Integer displayOrder) {
		this.displayOrder = displayOrder;
	}

	public Project getProject() {
		return project;
	}

	public void setProject(Project project) {
		this.project = project;
	}

}
