/*
 * Sends one shared file of a project as an HTTP download after resolving the project by key and
 * checking read access. The file is looked up by id for the login user, the helper sets content
 * type and disposition headers from its name, the length comes from its stored size, and the
 * service copies the bytes into the response stream.
 */
package jp.co.cyrera.backlog.webwork.file;

import com.opensymphony.webwork.ServletActionContext;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.cyrera.backlog.entity.Project;
import jp.co.cyrera.backlog.entity.SharedFile;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.service.webdav.FileNotFoundException;
import jp.co.cyrera.backlog.support.DownloadHelper;
import jp.co.cyrera.backlog.webwork.annotations.RequestParam;

/**
 * 共有ファイルのダウンロード
 */
public class DownloadSharedFile extends AbstractViewSharedFile {

    private static final long serialVersionUID = 4873335940787411358L;

    private String projectKey;

    private Integer sharedFileId;

    private Project project;

    public String getProjectKey() {
        return projectKey;
    }

    @RequestParam
    public void setProjectKey(String projectKey) {
        this.projectKey = projectKey;
    }

    public Integer getSharedFileId() {
        return sharedFileId;
    }

    @RequestParam
    public void setSharedFileId(Integer sharedFileId) {
        this.sharedFileId = sharedFileId;
    }

    @Override
    public Project getProject() {
        return project;
    }

    @Override
    public final String execute() throws Exception {
        project = projectService.getProjectByKey(getCurrentSpace(),projectKey);
        if (project == null) {
            return "error.notfound";
        }

        User loginUser = getLoginUser();
        // Without read access the result is not-joined for users who can still edit the project,
        // otherwise not-found.
        if (!authorizationService.canReadSharedFile(loginUser, project)) {
            if (authorizationService.canEditProject(loginUser, project.getId())) {
                return "error.notjoined";
            }
            return "error.notfound";
        }

        setCurrentProjectId(project.getId());

        try {
            SharedFile sharedFile = sharedFileService.getFileById(project, getLoginUser(), sharedFileId);
            HttpServletRequest request = ServletActionContext.getRequest();
            HttpServletResponse response = ServletActionContext.getResponse();
            DownloadHelper helper = new DownloadHelper(request, response);
            helper.setContentTypeAndHeader(sharedFile.getName());
            // Content-Length is taken from the stored size as an int, before any body byte is
            // written.
            response.setContentLength(sharedFile.getSize().intValue());
            sharedFileService.outputFile(project, getLoginUser(), sharedFile, response.getOutputStream());
        } catch (FileNotFoundException e) {
            return "error.notfound";
        }
        return NONE;
    }

}
