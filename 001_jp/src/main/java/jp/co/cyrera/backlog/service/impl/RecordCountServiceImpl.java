package jp.co.cyrera.backlog.service.impl;

import java.sql.Timestamp;

import jp.co.cyrera.backlog.dao.IssueDao;
import jp.co.cyrera.backlog.dao.LicenceDao;
import jp.co.cyrera.backlog.dao.PageDao;
import jp.co.cyrera.backlog.dao.ProjectDao;
import jp.co.cyrera.backlog.dao.PullRequestDao;
import jp.co.cyrera.backlog.dao.RecordCountDao;
import jp.co.cyrera.backlog.dto.RecordCountDto;
import jp.co.cyrera.backlog.entity.Licence;
import jp.co.cyrera.backlog.service.RecordCountService;

/**
 * Counts from RecordCountDao against the limits of the space's licence. The id each getter takes
 * is what its callers pass: a space id for projects, users and the attachment storage, a project
 * id for components, versions, issues, issue types and custom fields, an issue id for comments and
 * attachments, a page id for wiki attachments and a pull request id for its attachments. The
 * licence is that of the space the id belongs to. Issue types have no licence limit.
 */
public class RecordCountServiceImpl extends BaseService implements RecordCountService {

    private RecordCountDao recordCountDao;

    private LicenceDao licenceDao;

    private ProjectDao projectDao;

    private IssueDao issueDao;

    private PageDao pageDao;

    private PullRequestDao pullRequestDao;

    public void setRecordCountDao(RecordCountDao recordCountDao) {
        this.recordCountDao = recordCountDao;
    }

    public void setLicenceDao(LicenceDao licenceDao) {
        this.licenceDao = licenceDao;
    }

    public void setProjectDao(ProjectDao projectDao) {
        this.projectDao = projectDao;
    }

    public void setIssueDao(IssueDao issueDao) {
        this.issueDao = issueDao;
    }

    public void setPageDao(PageDao pageDao) {
        this.pageDao = pageDao;
    }

    public void setPullRequestDao(PullRequestDao pullRequestDao) {
        this.pullRequestDao = pullRequestDao;
    }

    @Override
    public RecordCountDto getProjectCount(Integer spaceId) {
        return dto("project", recordCountDao.getProjectCount(spaceId), licenceDao.findBySpaceId(spaceId).getProjectLimit());
    }

    @Override
    public RecordCountDto getUserCount(Integer spaceId) {
        return dto("user", recordCountDao.getUserCount(spaceId), licenceDao.findBySpaceId(spaceId).getUserLimit());
    }

    @Override
    public RecordCountDto getComponentCount(Integer projectId) {
        return dto("component", recordCountDao.getComponentCount(projectId), projectLicence(projectId).getComponentLimit());
    }

    @Override
    public RecordCountDto getVersionCount(Integer projectId) {
        return dto("version", recordCountDao.getVersionCount(projectId), projectLicence(projectId).getVersionLimit());
    }

    @Override
    public RecordCountDto getIssueCount(Integer projectId) {
        return dto("issue", recordCountDao.getIssueCount(projectId), projectLicence(projectId).getIssueLimit());
    }

    @Override
    public RecordCountDto getCommentCount(Integer issueId) {
        return dto("comment", recordCountDao.getCommentCount(issueId), issueLicence(issueId).getCommentLimit());
    }

    /**
     * Comments on the issue by others since lastAccessedDate; the limit is not meaningful here and
     * is left 0.
     */
    @Override
    public RecordCountDto getUnreadCommentCount(Integer userId, Integer issueId, Timestamp lastAccessedDate) {
        return dto("unreadComment", recordCountDao.getUnreadCommentCount(userId, issueId, lastAccessedDate), 0);
    }

    /**
     * The space's attachment storage in use, in the unit of Licence.attachmentLimit.
     */
    @Override
    public RecordCountDto getAttachmentCount(Integer spaceId) {
        return dto("attachment", recordCountDao.getAttachmentCount(spaceId), licenceDao.findBySpaceId(spaceId).getAttachmentLimit());
    }

    @Override
    public RecordCountDto getAttachmentNumCount(Integer issueId) {
        return dto("attachmentNum", recordCountDao.getAttachmentNumCount(issueId), issueLicence(issueId).getAttachmentNumLimit());
    }

    @Override
    public RecordCountDto getIssueTypeCount(Integer projectId) {
        return dto("issueType", recordCountDao.getIssueTypeCount(projectId), Integer.MAX_VALUE);
    }

    @Override
    public RecordCountDto getWikiAttachmentNumCount(Integer pageId) {
        return dto("wikiAttachmentNum", recordCountDao.getWikiAttachmentNumCount(pageId),
                licenceDao.findBySpaceId(pageDao.getPage(pageId).getSpaceId()).getWikiAttachmentNumLimit());
    }

    @Override
    public RecordCountDto getAttributeCount(Integer projectId) {
        return dto("attribute", recordCountDao.getAttributeCount(projectId), projectLicence(projectId).getAttributeLimit());
    }

    @Override
    public RecordCountDto getPullRequestAttachmentNumCount(Integer pullRequestId) {
        return dto("pullRequestAttachmentNum", recordCountDao.getPullRequestAttachmentNumCount(pullRequestId),
                projectLicence(pullRequestDao.find(pullRequestId).getProjectId()).getPullRequestAttachmentNumLimit());
    }

    private Licence projectLicence(Integer projectId) {
        return licenceDao.findBySpaceId(projectDao.getProject(projectId).getSpaceId());
    }

    private Licence issueLicence(Integer issueId) {
        return projectLicence(issueDao.getIssue(issueId).getProjectId());
    }

    private static RecordCountDto dto(String name, int count, int limit) {
        RecordCountDto dto = new RecordCountDto();
        dto.setName(name);
        dto.setRecordCount(count);
        dto.setLimit(limit);
        return dto;
    }
}
