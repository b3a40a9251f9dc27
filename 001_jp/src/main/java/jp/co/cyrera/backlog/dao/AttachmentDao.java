/*
 * Insert, delete and lookups for attachments: by attachment id, by one issue id or a list of them,
 * and by issue plus file name. getAttachment and getAttachmentWithoutContent take the same single
 * id argument.
 */
package jp.co.cyrera.backlog.dao;

import java.util.List;

import jp.co.cyrera.backlog.entity.Attachment;

public interface AttachmentDao {

    final Class<?> BEAN = Attachment.class;
    final String getAttachment_ARGS = "id";
    final String getAttachmentWithoutContent_ARGS = "id";
    final String getAttachmentByIssueIdAndName_ARGS = "issueId, name";
    /**
     * Both conditions must hold, so a match needs the issue id and the exact name together. The
     * result is a list.
     */
    final String getAttachmentByIssueIdAndName_QUERY = "attachment.ISSUE_ID = /*issueId*/ AND attachment.NAME = /*name*/";

    public void insert(Attachment attachment);

    public void delete(Attachment attachment);

    public List<Attachment> getAttachmentByIssueId(Integer id);

    public List<Attachment> getAttachmentByIssueIds(List<Integer> issueIds);

    public Attachment getAttachment(Integer id);

    public Attachment getAttachmentWithoutContent(Integer id);

    public List<Attachment> getAttachmentByIssueIdAndName(Integer issueId, String name);
}
