/*
 * Records one path touched by a revision, linked to it by revisionId. The path, the kind of change
 * and the kind of path are all free strings. basePath and baseRevision are a second path and
 * revision, also kept as strings, so revision identifiers of any form fit. Nothing here checks the
 * values; the allowed strings are set by the code that fills them.
 */
package jp.co.cyrera.backlog.entity;

/**
 * Entity for the revision_change table.
 */
public class RevisionChange extends Entity implements Identity {

	private static final long serialVersionUID = 1L;

	public static final String TABLE = "revision_change";

	private Integer id;
	private Integer revisionId;
	private String path;
	private String changeType;
	private String pathType;
	private String basePath;
	private String baseRevision;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public Integer getRevisionId() {
		return revisionId;
	}

	public void setRevisionId(Integer revisionId) {
		this.revisionId = revisionId;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getChangeType() {
		return changeType;
	}

	public void setChangeType(String changeType) {
		this.changeType = changeType;
	}

	public String getPathType() {
		return pathType;
	}

	public void setPathType(String pathType) {
		this.pathType = pathType;
	}

	public String getBasePath() {
		return basePath;
	}

	public void setBasePath(String basePath) {
		this.basePath = basePath;
	}

	public String getBaseRevision() {
		return baseRevision;
	}

	public void setBaseRevision(String baseRevision) {
		this.baseRevision = baseRevision;
	}

}
