/*
 * Deletes one pull request attachment, chosen by the attachmentId request parameter. It loads the
 * attachment, then the attachment's pull request, and checks that the login user may add
 * attachments to that pull request's project. It then removes the record through the attachment
 * service and afterwards removes the stored content through the attachment storage.
 */
package jp.co.cyrera.backlog.webwork.git;

import jp.co.cyrera.backlog.entity.PullRequest;
import jp.co.cyrera.backlog.entity.PullRequestAttachment;
import jp.co.cyrera.backlog.entity.Space;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.service.GitService;
import jp.co.cyrera.backlog.service.PullRequestAttachmentService;
import jp.co.cyrera.backlog.service.attachment.PullRequestAttachmentStorage;
import jp.co.cyrera.backlog.webwork.BaseAction;
import jp.co.cyrera.backlog.webwork.annotations.RequestParam;

public class DeleteAttachment extends BaseAction {

    private static final long serialVersionUID = 5691422992419721916L;

    private PullRequestAttachmentService pullRequestAttachmentService;
    private GitService gitService;
    private PullRequestAttachmentStorage pullRequestAttachmentStorage;
    
    private String projectKey;
    private String repoName;
    private String pullRequestNumber;
    private Integer attachmentId;

    public void setPullRequestAttachmentService(PullRequestAttachmentService pullRequestAttachmentService) {
        this.pullRequestAttachmentService = pullRequestAttachmentService;
    }

    public void setGitService(GitService gitService) {
        this.gitService = gitService;
    }

    public void setPullRequestAttachmentStorage(PullRequestAttachmentStorage pullRequestAttachmentStorage) {
        this.pullRequestAttachmentStorage = pullRequestAttachmentStorage;
    }

    public String getProjectKey() {
        return projectKey;
    }

    @RequestParam
    public void setProjectKey(String projectKey) {
        this.projectKey = projectKey;
    }

    public String getRepoName() {
        return repoName;
    }

    @RequestParam
    public void setRepoName(String repoName) {
        this.repoName = repoName;
    }

    public String getPullRequestNumber() {
        return pullRequestNumber;
    }

    @RequestParam
    public void setPullRequestNumber(String pullRequestNumber) {
        this.pullRequestNumber = pullRequestNumber;
    }

    @RequestParam
    public void setAttachmentId(Integer attachmentId) {
        this.attachmentId = attachmentId;
    }

    public String execute() throws Exception {
        // A missing id and an unknown id both end in "error.notfound".
        if (attachmentId == null) {
            return "error.notfound";
        }
        
        PullRequestAttachment attachment = pullRequestAttachmentService.getById(attachmentId);
        if (attachment == null) {
            return "error.notfound";
        }

        // The pull request is reached through the attachment, and its project decides the rights.
        // It is dereferenced without a null check, so the attachment must refer to an existing
        // pull request.
        PullRequest pullRequest = gitService.getPullRequest(attachment.getPullRequestId());
        User loginUser = getLoginUser();
        // チェック
        // - 操作ユーザがPRのプロジェクトに対して添付の追加権限を持っていること
        if (!authorizationService.canCreatePullRequestAttachment(loginUser, pullRequest.getProjectId())) {
            log.info("権限のないユーザが添付ファイルを削除しようとしました [attachmentId=" + attachmentId + ", user.id=" + getLoginUserId() + "]");
            if (authorizationService.canEditProject(loginUser, pullRequest.getProjectId())) {
                return "error.notjoined";
            }
            return "error.notfound";
        }
        
        Space space = getCurrentSpace();
        // The record is removed before the stored content. The storage locates the content by the
        // space id and by the project and repository ids taken from the pull request.
        pullRequestAttachmentService.delete(attachment, space, pullRequest , loginUser);
        pullRequestAttachmentStorage.delete(attachment, space.getId(), pullRequest.getProjectId(), pullRequest.getRepositoryId());

        return SUCCESS;
    }

}
