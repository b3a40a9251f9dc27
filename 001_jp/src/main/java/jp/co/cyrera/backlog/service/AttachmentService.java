/*
 * Stores attachments for a space: a single one, a list tied to an issue together with comment text
 * and user ids to notify, or a list tied to a Comment. Some insert and delete variants are named
 * to skip activity or changelog entries. It can also delete attachments, look them up by id or by
 * issue and name, and write chosen attachments as one archive to a caller-supplied stream.
 * hasMoreStorage answers whether a byte size still fits a space and project.
 */
package jp.co.cyrera.backlog.service;

import java.io.OutputStream;
import java.util.List;

import jp.co.cyrera.backlog.entity.Attachment;
import jp.co.cyrera.backlog.entity.Comment;
import jp.co.cyrera.backlog.entity.Issue;
import jp.co.cyrera.backlog.entity.Project;
import jp.co.cyrera.backlog.entity.Space;

public interface AttachmentService {

	public void insert(Space space, Attachment attachment);
	
	public void insert(Space space, Integer issueId, List<Attachment> attachments, String comment, Integer[] notifiedUserIds);

	public void insert(Space space, Comment comment, List<Attachment> attachments);
	
	public void insertWithoutAddActivity(Space space, Integer issueId, List<Attachment> attachments, boolean needNotificationChangelog);

	public Attachment getAttachment(Integer attachmentId);

	public void delete(Space space, Attachment attachment);

	public void deleteByIssue(Space space, Issue issue);

	public void deleteWithoutChangeLog(Space space, Issue issue, Attachment attachment);

	/**
	 * rootDirName and encoding are passed through for the archive layout, and the caller owns
	 * outputStream.
	 */
	public void outputArchiveFile(OutputStream outputStream,
			String rootDirName, List<Attachment> attachments, String encoding);

	public String createArchiveFileName(String issueKey);

	public void insertWithoutChangeLog(Space space, Issue issue,
			List<Attachment> attachments);

	public Attachment findByIssueIdAndName(Integer issueId, String name);

	public boolean hasMoreStorage(Space space, Project project, long size);

}
