/*
 * Web action that shows one commit, revision r, of a project's repository. execute resolves the
 * project and checks read access in the same way as the file views. It then requires a Subversion
 * setting for the project, returning "subversionNotFound" otherwise, and an existing revision,
 * returning "error.notfound" otherwise. The revision passes through migrateRevision before the
 * view renders it.
 */
package jp.co.cyrera.backlog.webwork.subversion;

import jp.co.cyrera.backlog.dto.subversion.Revision;
import jp.co.cyrera.backlog.entity.Project;
import jp.co.cyrera.backlog.entity.Subversion;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.service.SubversionService;
import jp.co.cyrera.backlog.webwork.annotations.RequestParam;

public class ViewRevision extends AbstractViewRepository {
	private static final long serialVersionUID = 1447388627117699190L;

	private SubversionService subversionService;

	private String projectKey;

	public void setSubversionService(final SubversionService subversionService) {
		this.subversionService = subversionService;
	}

	@RequestParam
	public void setProjectKey(final String projectKey) {
		this.projectKey = projectKey;
	}

	public String getProjectKey() {
		return this.projectKey;
	}

	private long r;

	/**
	 * @return the revision number
	 */
	public long getR() {
		return r;
	}

	/**
	 * @param rev the revision number to set
	 */
	@RequestParam
	public void setR(final long rev) {
		this.r = rev;
	}

	private Project project;

	@Override
	public Project getProject() {
		return project;
	}

	private Revision revision;

	public Revision getRevision() {
		return revision;
	}

	private Subversion subversion;

	public Subversion getSubversion() {
		return subversion;
	}

	public final String execute() throws Exception {
		project = projectService.getProjectByKey(this.getCurrentSpace(), this.projectKey);
		if (project == null) {
			return "error.notfound";
		}
		final User loginUser = this.getLoginUser();
		if (!authorizationService.canReadSubversion(loginUser, project)) {
			if (this.authorizationService.canEditProject(loginUser, project.getId())) {
				return "error.notjoined";
			}
			return "error.notfound";
		}
		setCurrentProjectId(project.getId());
		subversion = subversionService.getSubversion(project);
		if (subversion == null) {
			return "subversionNotFound";
		}
		// This is reached only with a non-null subversion, so the revision lookup and
		// migrateRevision never see a project without one.
		this.revision = subversionService.getRevision(project, r, loginUser);
		if (revision == null) {
			return "error.notfound";
		}

		// リビジョン移行対応
		this.subversionService.migrateRevision(project, subversion, revision);

		// migrateRevision runs after both null checks, so it always receives a non-null subversion
		// and revision.
		return SUCCESS;
	}

	/**
	 * Both neighbour getters return null instead of failing when execute has not loaded a
	 * revision, for example after an error result.
	 */
	public final Long getPrevNumber() {
		return revision != null ? revision.getPrevNumber() : null;
	}

	public final Long getNextNumber() {
		return revision != null ? revision.getNextNumber() : null;
	}
}
