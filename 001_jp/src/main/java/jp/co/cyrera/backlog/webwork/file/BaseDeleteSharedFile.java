/*
 * Single-file delete flow with the responses left to subclasses. execute resolves the project by
 * key, checks edit permission on shared files, records the current project id and calls doDelete,
 * which looks the file up, deletes it and keeps the looked-up entity in sharedFile for the view.
 * The four abstract hooks decide how errors, not-found, not-joined and success are returned.
 */
package jp.co.cyrera.backlog.webwork.file;

import jp.co.cyrera.backlog.entity.Project;
import jp.co.cyrera.backlog.entity.SharedFile;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.service.webdav.FileNotFoundException;
import jp.co.cyrera.backlog.service.webdav.LockedException;
import jp.co.cyrera.backlog.webwork.annotations.RequestParam;

import org.apache.commons.lang.StringUtils;

public abstract class BaseDeleteSharedFile extends AbstractViewSharedFile
{
	private static final long serialVersionUID = -8949098071871308267L;

	private String projectKey;

	/**
	 * @return projectKey
	 */
	public String getProjectKey()
	{
		return projectKey;
	}

	/**
	 * @param projectKey
	 *            projectKey をセット
	 */
	@RequestParam
	public void setProjectKey(String projectKey)
	{
		this.projectKey = projectKey;
	}

	private String dir = "";

	@Override
	public String getDir()
	{
		return dir;
	}

	@RequestParam
	public void setDir(String dir)
	{
		if (StringUtils.isNotBlank(dir))
		{
			this.dir = dir;
		}
	}

	private String name;

	/**
	 * @return the name
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * @param name
	 *            the name to set
	 */
	@RequestParam
	public void setName(String name)
	{
		this.name = name;
	}

	private boolean backFind;

	public boolean isBackFind()
	{
		return backFind;
	}

	@RequestParam
	public void setBackFind(boolean backFind)
	{
		this.backFind = backFind;
	}

	private Project project;

	/**
	 * @return project
	 */
	@Override
	public Project getProject()
	{
		return project;
	}

	private SharedFile sharedFile;

	/**
	 * @return sharedFile
	 */
	public SharedFile getSharedFile()
	{
		return sharedFile;
	}

	public final String execute() throws Exception
	{
		project = projectService.getProjectByKey(getCurrentSpace(), projectKey);

		if (project == null)
		{
			return returnNotFound();
		}

		User loginUser = getLoginUser();
		if (!authorizationService.canEditSharedFile(loginUser, project))
		{
			// Users who can edit the project but not its shared files get returnNotJoined; others
			// the same result as an unknown project.
			return authorizationService.canEditProject(loginUser, project.getId()) ? returnNotJoined() : returnNotFound();
		}

		setCurrentProjectId(project.getId());

		return doDelete(project);
	}

	protected String doDelete(Project project)
	{
		try
		{
			String normalized = sharedFileService.normalizeDir(dir);
			// The lookup runs before the delete so the entity, and its name for the success
			// message, remain available afterwards.
			sharedFile = sharedFileService.getFileByName(project, normalized, name);

			sharedFileService.deleteFile(project, getLoginUser(), normalized, name);
			setFlashMessage(getText("msg.file.deleted", sharedFile.getName()));
		} catch (LockedException e)
		{
			// A locked file goes to returnError without filling sharedFile from the request.
			return returnError(e);
		} catch (FileNotFoundException e)
		{
			// If the lookup itself threw, sharedFile is still null, so an entity built from the
			// request dir and name is kept for views that read it.
			if (sharedFile == null)
			{
				sharedFile = new SharedFile();
				sharedFile.setDir(dir);
				sharedFile.setName(name);
			}
			setFlashErrorMessage(e.getMessage());
		}

		// Reached after a delete and after a FileNotFoundException, whose message stays as a flash
		// error.
		return returnSuccess();
	}

	protected abstract String returnError(Exception e);

	protected abstract String returnNotFound();

	protected abstract String returnNotJoined();

	protected abstract String returnSuccess();
}
