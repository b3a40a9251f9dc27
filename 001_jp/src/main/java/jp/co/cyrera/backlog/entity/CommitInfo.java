/*
 * Holds a commit's revision, project and repository details as a serializable value and answers
 * questions derived from them: whether enough is known to use it, which repository kind it belongs
 * to, and the short branch or tag name of its ref. Callers fill it through setters, and the query
 * methods only read the fields.
 */
package jp.co.cyrera.backlog.entity;

import java.io.Serializable;

/**
 * Value held in a changelog or built by the code; not a table of its own.
 */
public class CommitInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String revision;
	private Integer projectId;
	private String projectKey;
	private String repoType;
	private String repoName;
	private String refname;

	public String getRevision() {
		return revision;
	}

	public void setRevision(String revision) {
		this.revision = revision;
	}

	public Integer getProjectId() {
		return projectId;
	}

	public void setProjectId(Integer projectId) {
		this.projectId = projectId;
	}

	public String getProjectKey() {
		return projectKey;
	}

	public void setProjectKey(String projectKey) {
		this.projectKey = projectKey;
	}

	public String getRepoType() {
		return repoType;
	}

	public void setRepoType(String repoType) {
		this.repoType = repoType;
	}

	public String getRepoName() {
		return repoName;
	}

	public void setRepoName(String repoName) {
		this.repoName = repoName;
	}

	public String getRefname() {
		return refname;
	}

	public void setRefname(String refname) {
		this.refname = refname;
	}

	/**
	 * コミット先のリビジョンとプロジェクトが分かる場合に有効です。
	 */
	public boolean isValid() {
		// An empty revision string counts as missing, so "" with a project id still gives false.
		return revision != null && revision.length() > 0 && projectId != null;
	}

	public boolean isGit() {
		return "git".equals(repoType);
	}

	/**
	 * repoType が無いコミットは Subversion のものです。
	 */
	public boolean isSubversion() {
		// Any repoType other than "git" or "svn" makes both isGit and isSubversion return false.
		return repoType == null || "svn".equals(repoType);
	}

	/**
	 * refs/heads/xxx, refs/tags/xxx の xxx を返します。
	 */
	public String getBranchOrTagName() {
		if (refname == null) {
			return null;
		}
		// For example, "refs/heads/main" gives "main" and "refs/tags/v1" gives "v1", while a ref
		// such as "main" comes back unchanged.
		if (refname.startsWith("refs/heads/")) {
			return refname.substring("refs/heads/".length());
		}
		if (refname.startsWith("refs/tags/")) {
			return refname.substring("refs/tags/".length());
		}
		return refname;
	}

}
