/*
 * Upload flow for a project's shared files, with the responses left to subclasses. execute
 * resolves the project, checks create permission, records the current project id, and builds a
 * CreateSharedFileDto from the uploaded temp file, its client file name and the normalized target
 * dir before calling doAdd. Subclasses render each outcome through the four return hooks, and may
 * override doAdd to wrap the create call.
 */
package jp.co.cyrera.backlog.webwork.file;

import java.io.File;

import jp.co.cyrera.backlog.dto.webdav.CreateSharedFileDto;
import jp.co.cyrera.backlog.entity.Project;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.service.webdav.AlreadyExistsException;
import jp.co.cyrera.backlog.service.webdav.LockedException;
import jp.co.cyrera.backlog.support.upload.UploadHelper;
import jp.co.cyrera.backlog.webwork.annotations.RequestParam;

import org.apache.commons.lang.StringUtils;

public abstract class BaseAddSharedFile extends AbstractViewSharedFile
{
	private static final long serialVersionUID = 3662634329108510874L;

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

	@Override
	public String getDir()
	{
		return dir;
	}

	private String dir = "";

	@RequestParam
	public void setDir(String dir)
	{
		if (StringUtils.isNotBlank(dir))
		{
			this.dir = dir;
		}
	}

	/**
	 * @return Filedata
	 */
	public File getFiledata()
	{
		return Filedata;
	}

	@RequestParam(name = "Filedata")
	public void setFiledata(File filedata)
	{
		Filedata = filedata;
	}

	/**
	 * Field names match the request parameters Filedata and FiledataFileName bound by the
	 * RequestParam annotations.
	 */
	private File Filedata;

	/**
	 * @return FiledataFileName
	 */
	public String getFiledataFileName()
	{
		return FiledataFileName;
	}

	@RequestParam(name = "FiledataFileName")
	public void setFiledataFileName(String FileDataFileName)
	{
		FiledataFileName = FileDataFileName;
	}

	private String FiledataFileName;

	private Project project;

	/**
	 * @return project
	 */
	public Project getProject()
	{
		return project;
	}

	public final String execute() throws Exception
	{
		project = projectService.getProjectByKey(getCurrentSpace(), projectKey);

		if (project == null)
		{
			return returnNotFound();
		}

		User loginUser = getLoginUser();

		if (!authorizationService.canCreateSharedFile(loginUser, project))
		{

			// Users who can edit the project but not create files get returnNotJoined; others get
			// returnNotFound, as for an unknown project key.
			return authorizationService.canEditProject(loginUser, project.getId()) ? returnNotJoined()
					: returnNotFound();
		}

		setCurrentProjectId(project.getId());

		// A missing file, a blank file name or a zero-byte file all go to returnZero, so a 0-byte
		// upload never reaches the service.
		if (Filedata != null && !StringUtils.isBlank(FiledataFileName) && Filedata.length() != 0)
		{
			CreateSharedFileDto dto = new CreateSharedFileDto();
			dto.setDir(sharedFileService.normalizeDir(dir));
			// UploadHelper derives the stored name from the client-supplied name.
			String uploadName = UploadHelper.getUploadFileName(FiledataFileName);
			dto.setName(uploadName);
			dto.setFile(Filedata);
			return doAdd(project, dto);
		} else
		{
			return returnZero();
		}
	}

	protected String doAdd(Project project, CreateSharedFileDto dto)
	{
		try
		{
			sharedFileService.createFile(project, getLoginUser(), dto);
		} catch (AlreadyExistsException e)
		{
			setFlashErrorMessage(e.getMessage());
		} catch (LockedException e)
		{
			setFlashErrorMessage(e.getMessage());
		}
		// Reached after a create and also after an AlreadyExistsException or LockedException,
		// whose messages stay as flash errors.
		return returnSuccess(dto);
	}

	protected abstract String returnZero();

	protected abstract String returnNotFound();

	protected abstract String returnNotJoined();

	protected abstract String returnSuccess(CreateSharedFileDto dto);

}
