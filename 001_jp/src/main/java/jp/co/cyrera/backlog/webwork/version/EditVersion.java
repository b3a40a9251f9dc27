/*
 * Web action for listing, adding, editing and deleting a project's versions or milestones. Each
 * entry point follows the same order: resolve the target version or project, check permission,
 * validate dates where input is saved, load the project, then record it as the current project
 * before calling VersionService. A denied user gets "error.notjoined" when they can still edit the
 * project, and "error.notfound" otherwise. The request-bound version field carries the form input
 * in. After update or delete, it is replaced by the stored entity for the result page.
 */
package jp.co.cyrera.backlog.webwork.version;

import java.util.List;

import jp.co.cyrera.backlog.entity.Project;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.entity.Version;
import jp.co.cyrera.backlog.service.IssueService;
import jp.co.cyrera.backlog.service.VersionService;
import jp.co.cyrera.backlog.util.BeanUtil;
import jp.co.cyrera.backlog.util.DateUtil;
import jp.co.cyrera.backlog.webwork.BaseAction;
import jp.co.cyrera.backlog.webwork.annotations.RequestParam;

public class EditVersion extends BaseAction {
	private static final long serialVersionUID = 2743392850580006795L;

	private VersionService versionService;
	private IssueService issueService;

	/**
	 * Request-bound project id; when it is absent, execute falls back to the current project id.
	 */
	private Integer projectId;
	private Version version;

	private Project project;
	private List<Version> versions;
	/**
	 * True when at least one listed version is archived; only execute sets it.
	 */
	private boolean hasArchivedVersion;

	public void setVersionService(VersionService versionService) {
		this.versionService = versionService;
	}

	public void setIssueService(IssueService issueService) {
		this.issueService = issueService;
	}

	public Integer getProjectId() {
		return projectId;
	}

	@RequestParam
	public void setProjectId(Integer projectId) {
		this.projectId = projectId;
	}

	public Version getVersion() {
		return version;
	}

	@RequestParam
	public void setVersion(Version version) {
		this.version = version;
	}

	public Project getProject() {
		// Loads lazily from the current project when no action method has set it.
		if (project == null) {
			project = getCurrentProject();
		}
		return project;
	}

	public List<Version> getVersions() {
		return versions;
	}

	public boolean isHasArchivedVersion() {
		return hasArchivedVersion;
	}

	@Override
	public String execute() throws Exception {
		// With neither an explicit nor a current project id, there is no project to list.
		if (projectId == null && getCurrentProjectId() == null) {
			return "error.notfound";
		}
		if (projectId == null) {
			projectId = getCurrentProjectId();
		}

		User loginUser = getLoginUser();
		if (!authorizationService.canCreateVersion(loginUser, projectId)) {
			log.info("権限のないユーザが発生バージョン/マイルストーンの一覧にアクセスしました [projectId="
					+ projectId + ", user.id=" + getLoginUserId() + "]");
			if (authorizationService.canEditProject(loginUser, projectId)) {
				return "error.notjoined";
			}
			return "error.notfound";
		}

		project = projectService.getProject(projectId);
		if (project == null) {
			return "error.notfound";
		}
		setCurrentProjectId(projectId);

		versions = versionService.getVersions(projectId);
		// Stops at the first archived version, since only whether one exists matters.
		for (Version version : versions) {
			if (version.isArchived()) {
				hasArchivedVersion = true;
				break;
			}
		}
		return SUCCESS;
	}

	public String displayAddInput() throws Exception {
		// The project id comes from the submitted version; without it, permission cannot be
		// checked.
		if (version == null || version.getProjectId() == null) {
			return "error.notfound";
		}

		User loginUser = getLoginUser();
		if (!authorizationService.canCreateVersion(loginUser, version.getProjectId())) {
			log.info("権限のないユーザが発生バージョン/マイルストーンを追加しようとしました [user.id="
					+ getLoginUserId() + "]");
			if (authorizationService.canEditProject(loginUser, version.getProjectId())) {
				return "error.notjoined";
			}
			return "error.notfound";
		}

		project = projectService.getProject(version.getProjectId());
		if (project == null) {
			return "error.notfound";
		}
		setCurrentProjectId(version.getProjectId());

		return SUCCESS;
	}

	public String add() throws Exception {
		if (version == null || version.getProjectId() == null) {
			return "error.notfound";
		}

		User loginUser = getLoginUser();
		if (!authorizationService.canCreateVersion(loginUser, version.getProjectId())) {
			log.info("権限のないユーザが発生バージョン/マイルストーンを追加しようとしました [user.id="
					+ getLoginUserId() + "]");
			if (authorizationService.canEditProject(loginUser, version.getProjectId())) {
				return "error.notjoined";
			}
			return "error.notfound";
		}
		// Validation runs after the permission check, so a user without rights gets an error
		// result rather than field errors.
		if (!validateVersion(version)) {
			return INPUT;
		}

		project = projectService.getProject(version.getProjectId());
		if (project == null) {
			return "error.notfound";
		}
		setCurrentProjectId(version.getProjectId());

		// Only the listed fields are copied into a fresh Version, so other request-bound fields
		// such as the id or the archived flag are not passed to createVersion.
		Version version = new Version();
		version.setProjectId(this.version.getProjectId());
		version.setName(this.version.getName());
		version.setStartDate(this.version.getStartDate());
		version.setReferenceDate(this.version.getReferenceDate());
		version.setDescription(this.version.getDescription());

		versionService.createVersion(version);
		return SUCCESS;
	}

	public String displayUpdateInput() throws Exception {
		// The submitted id only selects the record; every displayed field comes from the stored
		// version.
		version = versionService.getVersion(version.getId());
		if (version == null) {
			return "error.notfound";
		}

		User loginUser = getLoginUser();
		if (!authorizationService.canEditVersion(loginUser, version.getId())) {
			log.info("権限のないユーザが発生バージョン/マイルストーンの編集画面にアクセスしました [version.id="
					+ version.getId() + ", user.id=" + getLoginUserId() + "]");
			if (authorizationService.canEditProject(loginUser, version.getProjectId())) {
				return "error.notjoined";
			}
			return "error.notfound";
		}

		project = projectService.getProject(version.getProjectId());
		if (project == null) {
			return "error.notfound";
		}
		setCurrentProjectId(version.getProjectId());

		return SUCCESS;
	}

	public String update() throws Exception {
		Version version = versionService.getVersion(this.version.getId());
		if (version == null) {
			return "error.notfound";
		}

		// The snapshot is taken before any setter runs, so updateVersion receives the stored state
		// alongside the edited one.
		Version oldVersion = new Version();
		BeanUtil.copyProperties(oldVersion, version);

		User loginUser = getLoginUser();
		if (!authorizationService.canEditVersion(loginUser, version.getId())) {
			log.info("権限のないユーザが発生バージョン/マイルストーンを更新しようとしました [version.id="
					+ version.getId() + ", user.id=" + getLoginUserId() + "]");
			if (authorizationService.canEditProject(loginUser, version.getProjectId())) {
				return "error.notjoined";
			}
			return "error.notfound";
		}
		// Dates are validated from the submitted input, not from the stored record.
		if (!validateVersion(this.version)) {
			return INPUT;
		}

		project = projectService.getProject(version.getProjectId());
		if (project == null) {
			return "error.notfound";
		}
		setCurrentProjectId(version.getProjectId());

		version.setName(this.version.getName());
		version.setStartDate(this.version.getStartDate());
		version.setReferenceDate(this.version.getReferenceDate());
		version.setDescription(this.version.getDescription());
		version.setArchived(this.version.isArchived());

		versionService.updateVersion(version, oldVersion);

		// 表示用に更新
		this.version = version;

		return SUCCESS;
	}

	public String delete() throws Exception {
		Version version = versionService.getVersion(this.version.getId());
		if (version == null) {
			return "error.notfound";
		}

		User loginUser = getLoginUser();
		if (!authorizationService.canEditVersion(loginUser, version.getId())) {
			log.info("権限のないユーザが発生バージョン/マイルストーンを削除しようとしました [version.id="
					+ version.getId() + ", user.id=" + getLoginUserId() + "]");
			if (authorizationService.canEditProject(loginUser, version.getProjectId())) {
				return "error.notjoined";
			}
			return "error.notfound";
		}

		project = projectService.getProject(version.getProjectId());
		if (project == null) {
			return "error.notfound";
		}
		setCurrentProjectId(version.getProjectId());

		// The issue ids returned by deleteVersion are passed on to
		// issueService.batchUpdateFirstVersion, so that call must follow the deletion.
		List<Integer> issueIds = versionService.deleteVersion(version);
		issueService.batchUpdateFirstVersion(issueIds);

		// 表示用に更新
		this.version = version;

		return SUCCESS;
	}

	/**
	 * Returns false after adding errors to both date fields, with message text on startDate only.
	 * This happens when the start date is later than the reference date, or when
	 * DateUtil.daysBetween of the two exceeds 365. Equal dates pass, and so does a missing date.
	 */
	private final boolean validateVersion(Version version) {
		if (version.getStartDate() != null && version.getReferenceDate() != null
				&& version.getStartDate().getTime() != version.getReferenceDate().getTime()) {
			// Equal times are excluded above, so this only fires when the start is strictly later.
			if (!version.getStartDate().before(version.getReferenceDate())) {
				addFieldError("version.startDate",
						getText("err.invalid.startDateAndReferenceDate"));
				addFieldError("version.referenceDate", (String) null);
				return false;
			}
		}

		// For example, a span for which daysBetween gives 366 is rejected, while 365 is accepted.
		if (version.getStartDate() != null && version.getReferenceDate() != null
				&& DateUtil.daysBetween(version.getStartDate(), version.getReferenceDate()) > 365) {
			addFieldError("version.startDate",
					getText("err.invalid.startDateAndReferenceDateLimit"));
			addFieldError("version.referenceDate", (String) null);
			return false;
		}

		return true;
	}
}
