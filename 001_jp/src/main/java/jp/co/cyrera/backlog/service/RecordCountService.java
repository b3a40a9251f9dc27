package jp.co.cyrera.backlog.service;

import java.sql.Timestamp;

import jp.co.cyrera.backlog.dto.RecordCountDto;

/**
 * Every getter is scoped by a boxed Integer space id and returns the same RecordCountDto type.
 */
public interface RecordCountService {
    RecordCountDto getProjectCount(Integer spaceId);

    RecordCountDto getUserCount(Integer spaceId);

    RecordCountDto getComponentCount(Integer spaceId);

    RecordCountDto getVersionCount(Integer spaceId);

    RecordCountDto getIssueCount(Integer spaceId);

    RecordCountDto getCommentCount(Integer spaceId);

    /**
     * The only getter that also takes a user id and a java.sql.Timestamp cutoff.
     */
    RecordCountDto getUnreadCommentCount(Integer spaceId, Integer userId, Timestamp lastAccessedDate);

    RecordCountDto getAttachmentCount(Integer spaceId);

    RecordCountDto getAttachmentNumCount(Integer issueId);

    RecordCountDto getIssueTypeCount(Integer spaceId);

    RecordCountDto getWikiAttachmentNumCount(Integer spaceId);

    RecordCountDto getAttributeCount(Integer spaceId);

    RecordCountDto getPullRequestAttachmentNumCount(Integer spaceId);
}
