/*
 * Maps one row of the issue_filter_condition table: a named filter saved by a user for a project,
 * with its conditions kept as XML text. It can also hold the related Project object next to
 * projectId.
 */
package jp.co.cyrera.backlog.entity;

/**
 * Entity for the issue_filter_condition table.
 */
public class IssueFilterCondition extends Entity implements Identity, Namable {

	private static final long serialVersionUID = 1L;

	public static final String TABLE = "issue_filter_condition";

	public static final int project_RELNO = 0;
	/**
	 * Relation 0 joins the PROJECT_ID column to the ID of the project held in the project field.
	 */
	public static final String project_RELKEYS = "PROJECT_ID:ID";

	private Integer id;
	private Integer userId;
	private Integer projectId;
	private String name;
	/**
	 * Kept as a raw string; nothing in this class parses or checks the XML.
	 */
	private String conditionXml;
	private Project project;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public Integer getUserId() {
		return userId;
	}

	public void setUserId(Integer userId) {
		this.userId = userId;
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

	public String getConditionXml() {
		return conditionXml;
	}

	public void setConditionXml(String conditionXml) {
		this.conditionXml = conditionXml;
	}

	public Project getProject() {
		return project;
	}

	public void setProject(Project project) {
		this.project = project;
	}

}
