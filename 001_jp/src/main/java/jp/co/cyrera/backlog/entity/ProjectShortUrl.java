/*
 * Maps a short key within a project to a full url string; both are plain text, with no format
 * check or key generation here.
 */
package jp.co.cyrera.backlog.entity;

/**
 * Entity for the project_short_url table.
 */
public class ProjectShortUrl extends Entity implements Identity {

	private static final long serialVersionUID = 1L;

	public static final String TABLE = "project_short_url";

	private Integer id;
	private Integer projectId;
	/**
	 * Nothing in this class enforces uniqueness of the key.
	 */
	private String shortUrlKey;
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

	public String getShortUrlKey() {
		return shortUrlKey;
	}

	public void setShortUrlKey(String shortUrlKey) {
		this.shortUrlKey = shortUrlKey;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

}
