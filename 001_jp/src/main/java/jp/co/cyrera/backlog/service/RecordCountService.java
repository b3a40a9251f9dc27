package jp.co.cyrera.backlog.service;

import java.sql.Timestamp;

import jp.co.cyrera.backlog.dto.RecordCountDto;

/**
 * Every getter is scoped by a boxed Integer id (of the space, project, issue, page or pull request
 * that its name counts in) and returns the same RecordCountDto type.
 */
public interface RecordCountService {
    RecordCountDto getProjectCount(Integer spaceId);

    RecordCountDto getUserCount(Integer spaceId);

    RecordCountDto getComponentCount(Integer projectId);

    RecordCountDto getVersionCount(Integer projectId);

    RecordCountDto getIssueCount(Integer projectId);

    RecordCountDto getCommentCount(Integer issueId);

    /**
     * The only getter that also takes a user id and a java.sql.Timestamp cutoff.
     */
    RecordCountDto getUnreadCommentCount(Integer userId, Integer issueId, Timestamp lastAccessedDate);

    RecordCountDto getAttachmentCount(Integer spaceId);

    RecordCountDto getAttachmentNumCount(Integer issueId);

    RecordCountDto getIssueTypeCount(Integer projectId);

    RecordCountDto getWikiAttachmentNumCount(Integer pageId);

    RecordCountDto getAttributeCount(Integer projectId);

    RecordCountDto getPullRequestAttachmentNumCount(Integer pullRequestId);
}
