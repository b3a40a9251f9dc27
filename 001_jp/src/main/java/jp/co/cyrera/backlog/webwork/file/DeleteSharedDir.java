/*
 * Deletes one directory of a project's shared files. execute resolves the project, checks edit
 * permission on shared files, records the current project id, then looks the directory up and
 * deletes it under the normalized parent dir. Missing or locked directories become flash errors,
 * and every path past the permission checks returns "success".
 */
package jp.co.cyrera.backlog.webwork.file;

import jp.co.cyrera.backlog.entity.Project;
import jp.co.cyrera.backlog.entity.SharedFile;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.service.webdav.DirNotFoundException;
import jp.co.cyrera.backlog.service.webdav.LockedException;
import jp.co.cyrera.backlog.webwork.annotations.RequestParam;

import org.apache.commons.lang.StringUtils;

/**
 * 指定されたディレクトリを削除する
 * 
 * 
 */
public class DeleteSharedDir extends AbstractViewSharedFile
{
	private static final long serialVersionUID = -3928439308252872604L;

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
		// Blank values are ignored, so dir keeps its "" default.
		if (StringUtils.isNotBlank(dir))
		{
			this.dir = dir;
		}
	}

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

	private String name;

	private Project project;

	/**
	 * @return project
	 */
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
			return "error.notfound";
		}

		User loginUser = getLoginUser();
		if (!authorizationService.canEditSharedFile(loginUser, project))
		{
			// Can edit the project but not its shared files gives "error.notjoined"; anything else
			// "error.notfound".
			return authorizationService.canEditProject(loginUser, project.getId()) ? "error.notjoined" : "error.notfound";
		}

		setCurrentProjectId(project.getId());

		try
		{
			String normalized = sharedFileService.normalizeDir(dir);
			// Looking the directory up first keeps its name for the success message after it is
			// gone.
			sharedFile = sharedFileService.getDirByName(project, normalized, name);

			sharedFileService.deleteDir(project, getLoginUser(), normalized, name);
			setFlashMessage(getText("msg.file.deleted", sharedFile.getName()));
		} catch (DirNotFoundException e)
		{
			// When the lookup itself failed, sharedFile is filled from the request dir and name,
			// so a request naming "old" gets an error naming "old".
			if (sharedFile == null)
			{
				sharedFile = new SharedFile();
				sharedFile.setDir(dir);
				sharedFile.setName(name);
			}
			setFlashErrorMessage(getText("err.file.delete.dirNotFound", sharedFile.getName()));
		} catch (LockedException e)
		{
			// Same fallback for a locked directory, with the exception's own text as the message.
			if (sharedFile == null)
			{
				sharedFile = new SharedFile();
				sharedFile.setDir(dir);
				sharedFile.setName(name);
			}
			setFlashErrorMessage(e.getMessage());
		}

		return "success";
	}

	/**
	 * @return the dirEncoded
	 */
	public final String getDirEncoded()
	{
		// Returns "" until execute has set sharedFile; after that the request dir is encoded, not
		// the entity's dir.
		if (sharedFile == null)
		{
			return "";
		}

		return getDirEncodedWithoutFirstSlash(dir);
	}
}
