/*
 * Deletes several shared files of a project in one request, identified only by id. After the same
 * project lookup and edit-permission check as the single delete, it wraps each id in an otherwise
 * empty SharedFile, passes the list to the service and reports the count it returns. Failures
 * become flash errors, and the result is "find" or "success" depending on backFind.
 */
package jp.co.cyrera.backlog.webwork.file;

import java.util.ArrayList;
import java.util.List;

import jp.co.cyrera.backlog.entity.Project;
import jp.co.cyrera.backlog.entity.SharedFile;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.service.webdav.DirNotFoundException;
import jp.co.cyrera.backlog.service.webdav.FileNotFoundException;
import jp.co.cyrera.backlog.service.webdav.LockedException;
import jp.co.cyrera.backlog.webwork.annotations.RequestParam;

import org.apache.commons.lang.StringUtils;

/**
 * 複数ファイルを削除する
 * 
 * 
 */
public class DeleteMultiSharedFile extends AbstractViewSharedFile {
	private static final long serialVersionUID = -3928439308252872604L;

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

	private String dir = "";

	public String getDir() {
		return dir;
	}

	@RequestParam
	public void setDir(String dir) {
		if (StringUtils.isNotBlank(dir)) {
			this.dir = dir;
		}
	}

	private boolean backFind;

	public boolean isBackFind() {
		return backFind;
	}

	@RequestParam
	public void setBackFind(boolean backFind) {
		this.backFind = backFind;
	}

	private Integer sharedFileId[];

	/**
	 * @return the id
	 */
	public Integer[] getSharedFileId() {
		return sharedFileId;
	}

	@RequestParam
	public void setSharedFileId(Integer[] id) {
		this.sharedFileId = id;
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
		if (!authorizationService.canEditSharedFile(loginUser, project)) {
			// Can edit the project but not its shared files gives "error.notjoined"; anything else
			// "error.notfound".
			return authorizationService.canEditProject(loginUser, project.getId()) ? "error.notjoined" : "error.notfound";
		}

		setCurrentProjectId(project.getId());

		try {
			List<SharedFile> list = new ArrayList<SharedFile>();
			// A request without sharedFileId gives an empty list, and the service is still called
			// with it.
			for (Integer id : sharedFileId == null ? new Integer[0] : sharedFileId) {
				SharedFile sharedFile = new SharedFile();
				sharedFile.setId(id);
				list.add(sharedFile);
			}
			int deletedCount = sharedFileService.delete(project, getLoginUser(), list);
			// The count comes from the service, not from the number of ids; e.g. ids 3 and 7 with
			// a result of 2 fill the message with "2".
			setFlashMessage(getText("msg.file.deleted.multi", deletedCount + ""));
		} catch (LockedException e) {
			setFlashErrorMessage(e.getMessage());
		} catch (DirNotFoundException e) {
			setFlashErrorMessage(getText("err.file.delete.dirNotFound"));
		} catch (FileNotFoundException e) {
			setFlashErrorMessage(getText("err.file.delete.fileNotFound"));
		}

		// Errors do not change the result name; only backFind does.
		if (backFind) {
			return "find";
		}

		return "success";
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

}
