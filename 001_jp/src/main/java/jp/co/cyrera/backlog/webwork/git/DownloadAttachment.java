/*
 * Sends a pull request attachment to the client as a download, chosen by the attachmentId request
 * parameter. It loads the attachment and its pull request, checks read rights on the attachment
 * itself, and fetches the stored content using the space, project and repository ids. It passes
 * that content, with the recorded size and name, to DownloadHelper and returns NONE because the
 * response has already been written.
 */
package jp.co.cyrera.backlog.webwork.git;

import com.opensymphony.webwork.ServletActionContext;

import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.cyrera.backlog.entity.PullRequest;
import jp.co.cyrera.backlog.entity.PullRequestAttachment;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.service.GitService;
import jp.co.cyrera.backlog.service.PullRequestAttachmentService;
import jp.co.cyrera.backlog.service.attachment.PullRequestAttachmentStorage;
import jp.co.cyrera.backlog.support.DownloadHelper;
import jp.co.cyrera.backlog.webwork.BaseAction;
import jp.co.cyrera.backlog.webwork.annotations.RequestParam;

public class DownloadAttachment extends BaseAction {

    private static final long serialVersionUID = 2392168630811240613L;

    private GitService gitService;
    private PullRequestAttachmentService pullRequestAttachmentService;
    private PullRequestAttachmentStorage pullRequestAttachmentStorage;
    private Integer attachmentId;

    public void setGitService(GitService gitService) {
        this.gitService = gitService;
    }

    public void setPullRequestAttachmentService(PullRequestAttachmentService pullRequestAttachmentService) {
        this.pullRequestAttachmentService = pullRequestAttachmentService;
    }

    public void setPullRequestAttachmentStorage(PullRequestAttachmentStorage pullRequestAttachmentStorage) {
        this.pullRequestAttachmentStorage = pullRequestAttachmentStorage;
    }

    public Integer getAttachmentId() {
        return attachmentId;
    }

    @RequestParam
    public void setAttachmentId(Integer attachmentId) {
        this.attachmentId = attachmentId;
    }

    /**
     * Returns the same value as getAttachmentId under the name id.
     */
    public Integer getId() {
        return attachmentId;
    }

    public String execute() throws Exception {
        if (attachmentId == null) {
            return "error.notfound";
        }

        PullRequestAttachment attachment = pullRequestAttachmentService.getById(attachmentId);
        if (attachment == null) {
            return "error.notfound";
        }

        User loginUser = getLoginUser();
        // 許可チェック
        PullRequest pullRequest = gitService.getPullRequest(attachment.getPullRequestId());
        // Rights are checked on the attachment itself. The pull request is used only to choose
        // "error.notjoined" for a refused user who can edit its project; a null pull request leads
        // to "error.notfound".
        if (!authorizationService.canReadPullRequestAttachment(loginUser, attachment)) {
            log.info("権限のないユーザがプルリクエストの添付ファイルをダウンロードしようとしました [attachmentId=" + attachmentId + ", user.id=" + getLoginUserId() + "]");
            if (pullRequest != null && authorizationService.canEditProject(loginUser, pullRequest.getProjectId())) {
                return "error.notjoined";
            }
            return "error.notfound";
        }
        // After the rights check the pull request is dereferenced, so it must exist at this point.
        // A null stream from storage returns "error.notfound" before anything is written to the
        // response.
        InputStream content = pullRequestAttachmentStorage.getContent(attachment, getCurrentSpaceId(), pullRequest.getProjectId(), pullRequest.getRepositoryId());
        if (content == null) {
            return "error.notfound";
        }

        HttpServletResponse response = ServletActionContext.getResponse();
        HttpServletRequest request = ServletActionContext.getRequest();
        DownloadHelper support = new DownloadHelper(request, response);
        // The declared length comes from the attachment's recorded size, not from measuring the
        // stream.
        support.download(content, Integer.valueOf(attachment.getSize()), attachment.getName());

        return NONE;
    }

}
