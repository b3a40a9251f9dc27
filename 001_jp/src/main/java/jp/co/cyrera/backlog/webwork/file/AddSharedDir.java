/*
 * Creates a subdirectory in a project's shared-file area. execute resolves the project by key in
 * the current space, checks the login user's permission, rejects names with forbidden characters,
 * then asks the shared-file service to create the directory under the normalized parent dir.
 * Results other than a missing project or a failed permission check are reported as flash messages
 * with result SUCCESS.
 */
package jp.co.cyrera.backlog.webwork.file;

import java.util.regex.Pattern;

import jp.co.cyrera.backlog.entity.Project;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.service.webdav.AlreadyExistsException;
import jp.co.cyrera.backlog.webwork.annotations.RequestParam;

import org.apache.commons.lang.StringUtils;

/**
 * 指定されたディレクトリに対してディレクトリを作成する
 * 
 */
public class AddSharedDir extends AbstractViewSharedFile {
	private static final long serialVersionUID = 8740314180830538633L;

	/**
	 * <ol>
	 * <li>半角のコロン</li>
	 * <li>半角のアスタリスク</li>
	 * <li>半角のクエスチョンマーク</li>
	 * <li>半角の左の亀甲かっこ</li>
	 * <li>半角の右の亀甲かっこ</li>
	 * <li>半角の縦棒</li>
	 * <li>半角のバックスラッシュ</li>
	 * <li>半角のスラッシュ</li>
	 * <li>半角のシャープ</li>
	 * </ol>
	 */
	private static final Pattern BAD_FOLDER_NAME = Pattern
			.compile(".*[:\\*\\?\\<\\>\\|\\\\/#]+.*");

	private String projectKey;

	/**
	 * @return projectKey
	 */
	public String getProjectKey() {
		return projectKey;
	}

	/**
	 * @param projectKey
	 *            projectKey をセット
	 */
	@RequestParam
	public void setProjectKey(String projectKey) {
		this.projectKey = projectKey;
	}

	public String getDir() {
		return dir;
	}

	private String dir = "";

	@RequestParam
	public void setDir(String dir) {
		// Blank or null values are ignored, so dir keeps its "" default or an earlier value.
		if (StringUtils.isNotBlank(dir)) {
			this.dir = dir;
		}
	}

	private String name = "";

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name
	 *            the name to set
	 */
	@RequestParam
	public void setName(String name) {
		this.name = name;
	}

	private Project project;

	/**
	 * @return project
	 */
	public Project getProject() {
		return project;
	}

	public final String execute() throws Exception {
		project = projectService.getProjectByKey(getCurrentSpace(), projectKey);

		if (project == null) {
			return "error.notfound";
		}

		User loginUser = getLoginUser();

		// Without create rights, a user who can still edit the project gets "error.notjoined";
		// anyone else gets the same "error.notfound" as an unknown key.
		if (!authorizationService.canCreateSharedFile(loginUser, project)) {
			if (authorizationService.canEditProject(loginUser, project.getId())) {
				return "error.notjoined";
			} else {
				return "error.notfound";
			}
		}

		setCurrentProjectId(project.getId());

		// An invalid name stops here with a flash error but still returns SUCCESS, the same result
		// as after a create.
		if (!isValidName(name)) {
			setFlashErrorMessage(getText("err.file.invalid.dirName", name));
			return SUCCESS;
		}

		try {
			sharedFileService.createDir(project, getLoginUser(),
					sharedFileService.normalizeDir(dir), name);
			setFlashMessage(getText("msg.file.created", name));
		} catch (AlreadyExistsException e) {
			setFlashErrorMessage(getText("err.file.alreadyExists", name));
		}
		return SUCCESS;
	}

	/**
	 * @return the dirEncoded
	 */
	public final String getDirEncoded() {
		if (dir == null) {
			return "";
		}
		return getDirEncodedWithoutFirstSlash(dir);
	}

	final boolean isValidName(String name) {
		// find reports a match wherever a forbidden character occurs: "reports" passes, while
		// "a/b" or "v1:2" fail.
		return !BAD_FOLDER_NAME.matcher(name).find();
	}

}
