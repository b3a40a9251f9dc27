/*
 * Stores pull request attachments and keeps the project's disk usage in step with them. insert
 * validates the whole batch against disk, licence and record-count limits before writing anything.
 * Then it saves each attachment and adds its size to the project's usage when the licence requires
 * tracking. delete removes the row, records the deletion as a changelog comment through
 * GitService, and subtracts the size when the licence says usage is counted for the attachment's
 * creation date.
 */
package jp.co.cyrera.backlog.service.impl;

import java.util.Date;
import java.util.List;

import jp.co.cyrera.backlog.dao.PullRequestAttachmentDao;
import jp.co.cyrera.backlog.dto.git.GitRepository;
import jp.co.cyrera.backlog.entity.DiskUsage;
import jp.co.cyrera.backlog.entity.PullRequest;
import jp.co.cyrera.backlog.entity.PullRequestAttachment;
import jp.co.cyrera.backlog.entity.PullRequestComment;
import jp.co.cyrera.backlog.entity.Space;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.service.DiskUsageService;
import jp.co.cyrera.backlog.service.GitService;
import jp.co.cyrera.backlog.service.LicenceTypeService;
import jp.co.cyrera.backlog.service.PullRequestAttachmentService;
import jp.co.cyrera.backlog.service.RecordCountService;
import jp.co.cyrera.backlog.support.upload.PullRequestUploadValidator;
import jp.co.cyrera.backlog.support.upload.UploadValidationException;

public class PullRequestAttachmentServiceImpl implements PullRequestAttachmentService {

    private PullRequestAttachmentDao pullRequestAttachmentDao;

    private RecordCountService recordCountService;

    private DiskUsageService diskUsageService;

    private LicenceTypeService licenceTypeService;

    private GitService gitService;

    // //////////////////////////////////////////////////
    // Setter/Getter
    // //////////////////////////////////////////////////
    public void setPullRequestAttachmentDao(PullRequestAttachmentDao pullRequestAttachmentDao) {
        this.pullRequestAttachmentDao = pullRequestAttachmentDao;
    }

    public void setRecordCountService(RecordCountService recordCountService) {
        this.recordCountService = recordCountService;
    }

    public void setDiskUsageService(DiskUsageService diskUsageService) {
        this.diskUsageService = diskUsageService;
    }

    public void setLicenceTypeService(LicenceTypeService licenceTypeService) {
        this.licenceTypeService = licenceTypeService;
    }

    public void setGitService(GitService gitService) {
        this.gitService = gitService;
    }

    // //////////////////////////////////////////////////
    // public method
    // //////////////////////////////////////////////////

    @Override
    public PullRequestAttachment getById(Integer id) {
        return pullRequestAttachmentDao.find(id);
    }

    @Override
    public void insert(List<PullRequestAttachment> attachments, Space space, PullRequest pullRequest) throws UploadValidationException {
        // Validation covers the whole list first, so an UploadValidationException leaves none of
        // the attachments inserted.
        PullRequestUploadValidator uploadValidator = new PullRequestUploadValidator(diskUsageService, licenceTypeService, recordCountService);
        uploadValidator.validate(attachments, space, pullRequest);
        // The licence check is evaluated once for the batch, and the same decision applies to each
        // attachment.
        boolean needAdd = licenceTypeService.isAttachmentCheckNeeded(space);
        for (PullRequestAttachment attachment : attachments) {
                // Each attachment is bound to the pull request before its insert.
                attachment.setPullRequestId(pullRequest.getId());
                pullRequestAttachmentDao.insert(attachment);
                if (needAdd) {
                    diskUsageService.addDiskUsageOf(pullRequest.getProjectId(),
                            DiskUsage.TYPE_PULL_REQUEST_ATTACHMENT, attachment.getSize());
                }
        }
    }

    @Override
    public void update(PullRequestAttachment attachment) {
        pullRequestAttachmentDao.update(attachment);
    }

    @Override
    public void delete(PullRequestAttachment attachment, Space space, PullRequest pullRequest, User user) {
        pullRequestAttachmentDao.delete(attachment);
        // The comment has empty text; it exists only to carry the changelog entry that describes
        // the removed attachment.
        PullRequestComment comment = new PullRequestComment();
        comment.setContent("");
        comment.setPullRequestId(pullRequest.getId());
        comment.setChangelog(PullRequestChangelogFactory.createDeleteAttachment(attachment)
                .toJson()
                .build(false)
        );
        // The repository is opened for the acting user, and the comment is posted there, which
        // ties the deletion record to the pull request's history.
        GitRepository gitRepo = gitService.getRepository(
                pullRequest.getProject(),
                user,
                pullRequest.getRepositoryId()
        );
        gitService.addPullRequestComment(gitRepo, pullRequest, comment, null, null);

        // The decrement depends on the attachment's creation date, and the negative size subtracts
        // exactly what insert would have added.
        Date created = attachment.getCreated();
        if (licenceTypeService.isCalcDiskUsageNeeded(space, created)) {
            diskUsageService.addDiskUsageOf(pullRequest.getProjectId(),
                    DiskUsage.TYPE_PULL_REQUEST_ATTACHMENT, -attachment.getSize());
        }
    }

    @Override
    public PullRequestAttachment findByPullRequestIdAndName(Integer pullRequestId, String name) {
        List<PullRequestAttachment> attachments =
                pullRequestAttachmentDao.getAttachmentByPullRequestIdAndName(pullRequestId, name);
        // A name is treated as found only when it matches exactly one attachment; zero or several
        // matches return null.
        if (attachments.size() == 1) {
            return attachments.get(0);
        }
        return null;
    }
}
