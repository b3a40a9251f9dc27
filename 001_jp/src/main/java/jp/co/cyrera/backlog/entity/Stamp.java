/*
 * Stores a URL for a project under its own id. There is no logic beyond plain accessors, and the
 * URL is kept as an unchecked string.
 */
package jp.co.cyrera.backlog.entity;

/**
 * Entity for the stamp table.
 */
public class Stamp extends Entity implements Identity {

	private static final long serialVersionUID = 1L;

	public static final String TABLE = "stamp";

	private Integer id;
	private Integer projectId;
	private String url;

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

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

}
