/*
 * Web action that lists the revision history of one repository file up to revision r. execute
 * resolves the project by key in the current space. If the user cannot read Subversion it returns
 * "error.notjoined" when they can edit the project, and "error.notfound" otherwise. On success it
 * fills revisions and the file name for the view.
 */
package jp.co.cyrera.backlog.webwork.subversion;

import java.util.Collections;
import java.util.List;

import jp.co.cyrera.backlog.dto.subversion.FileRevision;
import jp.co.cyrera.backlog.entity.Project;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.service.SubversionService;
import jp.co.cyrera.backlog.util.PathUtil;
import jp.co.cyrera.backlog.webwork.annotations.RequestParam;

public class ViewRepositoryFileHistory extends AbstractViewRepository {
	private static final long serialVersionUID = 2984457678005044326L;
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
	private String path = "";

	@Override
	public String getPath() {
		return path;
	}

	/**
	 * @param repositoryFile the path to set
	 */
	@RequestParam
	public void setPath(final String repositoryFile) {
		this.path = PathUtil.removeFirstSlash(repositoryFile);
	}

	/**
	 * Upper revision passed to getFileRevisions; when the parameter is absent it keeps the long
	 * default of 0.
	 */
	private long r;

	public long getR() {
		return r;
	}

	/**
	 * @param revision the revision to set
	 */
	@RequestParam
	public void setR(final long revision) {
		this.r = revision;
	}

	private Project project;

	@Override
	public Project getProject() {
		return project;
	}

	/**
	 * Empty until execute succeeds, so an early error result leaves the view with no history
	 * rather than null.
	 */
	private List<FileRevision> revisions = Collections.emptyList();

	public List<FileRevision> getRevisions() {
		return revisions;
	}

	private String name;

	public String getName() {
		return name;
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
		// コミットメッセージを表示する為リビジョン情報を取得
		revisions = subversionService.getFileRevisions(project, path, r, loginUser);
		// ファイル名関連
		final String[] pathSplited = PathUtil.splitPath(path);
		// The name is the last segment of path, which setPath has already stripped of its leading
		// slash.
		name = pathSplited[pathSplited.length - 1];
		return SUCCESS;
	}
}
