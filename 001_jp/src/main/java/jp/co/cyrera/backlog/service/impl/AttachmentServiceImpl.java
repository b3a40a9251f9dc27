/*
 * Stores issue attachments and keeps the related bookkeeping in step: record-count limits,
 * per-project disk usage, changelog comments and project activity. Adding goes through doInsert,
 * which inserts via insertWithoutChangeLog, builds an 'attachment' changelog comment, saves it,
 * and returns it so insert can log activity and notifications. Deleting mirrors this with
 * deleteWithoutChangeLog and a delete changelog. Archive download re-reads each attachment and
 * writes it into a zip stream.
 */
package jp.co.cyrera.backlog.service.impl;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import jp.co.cyrera.backlog.BacklogRuntimeException;
import jp.co.cyrera.backlog.dao.AttachmentDao;
import jp.co.cyrera.backlog.dao.IssueDao;
import jp.co.cyrera.backlog.entity.Attachment;
import jp.co.cyrera.backlog.entity.AttachmentInfo;
import jp.co.cyrera.backlog.entity.Changelog;
import jp.co.cyrera.backlog.entity.ChangelogProperty;
import jp.co.cyrera.backlog.entity.Comment;
import jp.co.cyrera.backlog.entity.DiskUsage;
import jp.co.cyrera.backlog.entity.Issue;
import jp.co.cyrera.backlog.entity.NotificationInfo;
import jp.co.cyrera.backlog.entity.Project;
import jp.co.cyrera.backlog.entity.ProjectActivity;
import jp.co.cyrera.backlog.entity.ProjectActivityNotify;
import jp.co.cyrera.backlog.entity.Space;
import jp.co.cyrera.backlog.service.AttachmentService;
import jp.co.cyrera.backlog.service.CommentService;
import jp.co.cyrera.backlog.service.DiskUsageService;
import jp.co.cyrera.backlog.service.LicenceTypeService;
import jp.co.cyrera.backlog.service.ProjectActivityNotifyService;
import jp.co.cyrera.backlog.service.ProjectActivityService;
import jp.co.cyrera.backlog.service.RecordCountService;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipOutputStream;

public class AttachmentServiceImpl extends BaseService implements AttachmentService {

	private AttachmentDao attachmentDao;
	private CommentService commentService;
	private IssueDao issueDao;
	private RecordCountService recordCountService;
	private DiskUsageService diskUsageService;
	private LicenceTypeService licenceTypeService;
	private ProjectActivityService projectActivityService;
	private ProjectActivityNotifyService projectActivityNotifyService;
	/**
	 * Appended to an issue key to form the archive file name; it must be non-empty by the time
	 * createArchiveFileName runs.
	 */
	private String archiveFileSuffix;

	public void setAttachmentDao(AttachmentDao attachmentDao) {
		this.attachmentDao = attachmentDao;
	}
	public void setCommentService(CommentService commentService) {
		this.commentService = commentService;
	}
	public void setIssueDao(IssueDao issueDao) {
		this.issueDao = issueDao;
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
	public void setProjectActivityService(ProjectActivityService projectActivityService) {
		this.projectActivityService = projectActivityService;
	}
	public void setProjectActivityNotifyService(ProjectActivityNotifyService projectActivityNotifyService) {
		this.projectActivityNotifyService = projectActivityNotifyService;
	}
	public void setArchiveFileSuffix(String fileSuffix) {
		this.archiveFileSuffix = fileSuffix;
	}

	@Override
	public void insert(Space space, Attachment attachment) {
		// Wraps one attachment in a list for its own issue, with no comment text and nobody
		// notified.
		insert(space,attachment.getIssueId(), Arrays.asList(attachment),null,null);
	}

	@Override
	public void insert(Space space, Integer issueId, List<Attachment> attachments, String comment, Integer[] notifiedUserIds) {
		// An empty or null list does nothing: no comment, activity or notification is created.
		if (CollectionUtils.isEmpty(attachments)) {
			return;
		}
		boolean needNotificationChangelog = false;
		Comment commentObj = doInsert(space, issueId, attachments, comment,notifiedUserIds,needNotificationChangelog);

		// doInsert already loaded the issue; this fresh copy has the new attachments set on it so
		// the activity entry can include them.
		Issue issue = issueDao.getIssue(issueId);
		issue.setAttachments(attachments);
		ProjectActivity projectActivity = projectActivityService.addIssueAttachedActivity(issue,commentObj);
		projectActivityNotifyService.addCommentActivityNotify(projectActivity,notifiedUserIds,commentObj,ProjectActivityNotify.REASON_FILE_ATTACHED);
	}

	@Override
	public void insert(Space space,Comment comment,List<Attachment> attachments) {
		// validation
		if(space == null || comment == null || comment.getId() == null || comment.getIssueId() == null ) {
			throw new IllegalArgumentException();
		}

		// The comment must already be saved (non-null id) because it is updated, not inserted. Its
		// changelog gains one 'attachment' property per file after the inserts run, so each
		// property carries the attachment's id as it stands at that point.
		Issue issue = issueDao.getIssue(comment.getIssueId());

		if(issue == null) {
			throw new BacklogRuntimeException("err.attachment.issueNotFound", new Object[]{comment.getIssueId()});
		}

		insertWithoutChangeLog(space, issue, attachments);

		// insert attachment changelog
		Changelog changelog = comment.getChangelog();
		attachments.forEach(attachment -> {
			ChangelogProperty property = attachmentToChangelogProperty(attachment);
			changelog.addProperty(property);
		});

		comment.setChangelog(changelog);
		comment.setProjectId(issue.getProjectId());

		commentService.update(space, comment);
	}

	/**
	 * Makes the same add-style property as buildAttachmentChangeLog: no original value, the file
	 * name as the new value, plus id and name info.
	 */
	private ChangelogProperty attachmentToChangelogProperty(Attachment attachment) {
		ChangelogProperty prop = new ChangelogProperty();
		prop.setField("attachment");
		prop.setOriginalValue(null);
		prop.setNewValue(attachment.getName());

		// attachment info
		AttachmentInfo attachmentInfo = new AttachmentInfo();
		attachmentInfo.setAttachmentId(attachment.getId());
		attachmentInfo.setAttachmentName(attachment.getName());
		prop.setAttachmentInfo(attachmentInfo);

		return prop;
	}


	/**
	 * Adds the attachments and their changelog comment but no project activity or notification;
	 * the comment text stays null, so the plain insert path is taken rather than the mail-sending
	 * one.
	 */
	@Override
	public void insertWithoutAddActivity(Space space, Integer issueId, List<Attachment> attachments, boolean needNotificationChangelog) {
		if (CollectionUtils.isEmpty(attachments)) {
			return;
		}
		doInsert(space, issueId, attachments, null, null,needNotificationChangelog);
	}

	/**
	 * Order: remove the row and its disk usage, then save a changelog comment with the name as the
	 * original value and null as the new value, then record activity from that comment. No
	 * notification is added.
	 */
	@Override
	public void delete(Space space, Attachment attachment) {
		Issue issue = issueDao.getIssue(attachment.getIssueId());
		deleteWithoutChangeLog(space, issue, attachment);

		Comment comment = makeDeleteChangelog(issue.getId(), attachment);
		comment.setProjectId(issue.getProjectId());
		commentService.insertWithoutAddActivity(space, comment);
		projectActivityService.addIssueAttachedActivity(issue,comment);
	}

	/**
	 * Removes every attachment of the issue without changelog comments or activity.
	 */
	@Override
	public void deleteByIssue(Space space, Issue issue) {
		List<Attachment> attachments = attachmentDao.getAttachmentByIssueId(issue.getId());
		for (Attachment attach : attachments) {
			deleteWithoutChangeLog(space, issue, attach);
		}
	}

	@Override
	public void deleteWithoutChangeLog(Space space, Issue issue, Attachment attachment) {

		attachmentDao.delete(attachment);
		Date created = attachment.getCreated();
		// Usage is reduced by the file size only when the licence rule, checked against the
		// attachment's creation date, says usage is counted; adding uses a different licence
		// check.
		if (licenceTypeService.isCalcDiskUsageNeeded(space, created)) {
			diskUsageService.addDiskUsageOf(issue.getProjectId(), DiskUsage.TYPE_ISSUE_ATTACHMENT, -attachment.getSize());
		}
	}

	@Override
	public Attachment getAttachment(Integer id) {
		return attachmentDao.getAttachment(id);
	}

	/**
	 * Each attachment is re-read by id to get its content, and one that no longer exists aborts
	 * with a conflict error. Entries are named 'root/name', e.g. 'BLG-1/a.png'. Closing the zip in
	 * finally also closes the caller's stream, even on failure.
	 */
	@Override
	public void outputArchiveFile(OutputStream stream, String rootDirName, List<Attachment> attachments, String encoding) {
		ZipOutputStream zos = null;

		try {
			zos = new ZipOutputStream(stream);
			zos.setMethod(ZipOutputStream.DEFLATED);
			zos.setEncoding(encoding);
			// Names that the chosen encoding cannot represent are written in UTF-8 instead.
			zos.setFallbackToUTF8(true);

			for (Attachment attachment : attachments) {
				Attachment att = getAttachment(attachment.getId());
				if (att == null) {
					throw new BacklogRuntimeException("err.attachment.archived.download.conflict");
				}
				ZipEntry ze = new ZipEntry(rootDirName + "/" + att.getName());
				try {
					zos.putNextEntry(ze);
					IOUtils.write(att.getContent(), zos);
					zos.closeEntry();
				} catch (IOException e) {
					log.error(e.getMessage(), e);
					throw new BacklogRuntimeException("err.attachment.archived.download.compress");
				}
			}

		} finally {
			IOUtils.closeQuietly(zos);
		}
	}

	@Override
	public String createArchiveFileName(String issueKey) {
		// E.g. issueKey "BLG-1" with suffix ".zip" gives "BLG-1.zip".
		if (StringUtils.isEmpty(this.archiveFileSuffix)) {
			throw new IllegalStateException("archiveFileSuffix must be configured as a not empty string.");
		}

		return issueKey + this.archiveFileSuffix;
	}

	@Override
	public void insertWithoutChangeLog(Space space, Issue issue, List<Attachment> attachments) {
		// Both count checks run before the first insert: the space-wide check is made once, and
		// the per-issue check is made with the number of files being added.
		recordCountService.getAttachmentCount(issue.getProject().getSpaceId()).checkAddRecord();
		recordCountService.getAttachmentNumCount(issue.getId()).checkAddRecord(attachments.size());

		// The licence rule is read once and applied to every file, adding each file's size to the
		// project's disk usage.
		boolean needAdd = licenceTypeService.isAttachmentCheckNeeded(space);
		for (Attachment attachment : attachments) {
			attachmentDao.insert(attachment);
			if (needAdd) {
				diskUsageService.addDiskUsageOf(issue.getProjectId(), DiskUsage.TYPE_ISSUE_ATTACHMENT, attachment.getSize());
			}
		}
	}

	@Override
	public Attachment findByIssueIdAndName(Integer issueId, String name) {
		// Zero matches and more than one match with the same name both give null.
		List<Attachment> attachments = attachmentDao.getAttachmentByIssueIdAndName(issueId, name);
		if (attachments.size() == 1) {
			return attachments.get(0);
		} else {
			return null;
		}
	}

	/**
	 * Returns true without checking when the licence needs no attachment check. A
	 * StorageLimitException from the usage check means false; any other exception propagates.
	 */
	@Override
	public boolean hasMoreStorage(Space space, Project project, long size) {
		if (!licenceTypeService.isAttachmentCheckNeeded(space)) {
			return true;
		}

		try {
			diskUsageService.checkAddDiskUsageOf(project.getId(), 3, size);
			return true;
		} catch (StorageLimitException e) {
			return false;
		}
	}

	private Comment doInsert(Space space, Integer issueId, List<Attachment> attachments, String comment,Integer[] notifiedUserIds,boolean needNotificationChangelog) {
		// A missing issue fails before anything is written.
		Issue issue = issueDao.getIssue(issueId);

		if(issue == null) {
			throw new BacklogRuntimeException("err.attachment.issueNotFound", new Object[]{issueId});
		}

		insertWithoutChangeLog(space, issue, attachments);
		Comment commentObj = makeAddChangelog(issueId, attachments);
		commentObj.setContent(comment);
		commentObj.setProjectId(issue.getProjectId());

		// When requested, a 'notification' property of type 'issue.create' is appended to the same
		// changelog.
		if (needNotificationChangelog) {
			NotificationInfo notificationInfo = new NotificationInfo();
			notificationInfo.setType("issue.create");

			ChangelogProperty property = new ChangelogProperty();
			property.setField("notification");
			property.setNotificationInfo(notificationInfo);

			Changelog newChangelog = commentObj.getChangelog();
			newChangelog.addProperty(property);
			commentObj.setChangelog(newChangelog);
		}

		// コメントを追加
		if(StringUtils.isBlank(comment)) {
			// A blank comment goes through the plain insert; non-blank text uses the call that
			// also sends the comment mail to notifiedUserIds. Neither adds activity, which is left
			// to the caller.
			commentService.insertWithoutAddActivity(space, commentObj);
		} else {
			commentService.insertAndSendCommentMailWithoutAddActivity(space, commentObj,notifiedUserIds);
		}
		return commentObj;
	}

	final Comment makeDeleteChangelog(Integer issueId, Attachment oldAttachment) {
		return doMakeChangelog(issueId, Arrays.asList(oldAttachment), true);
	}

	final Comment makeAddChangelog(Integer issueId, List<Attachment> attachments) {
		return doMakeChangelog(issueId, attachments, false);
	}

	/**
	 * Builds an unsaved comment on the issue that holds only the attachment changelog; callers set
	 * the content and project id.
	 */
	private Comment doMakeChangelog(Integer issueId, List<Attachment> attachments, boolean delete) {
		Comment comment = new Comment();
		comment.setIssueId(issueId);

		// 変更履歴の作成
		comment.setChangelog(buildAttachmentChangeLog(attachments,delete));

		return comment;
	}

	private Changelog buildAttachmentChangeLog(List<Attachment> attachments,boolean delete) {
		Changelog log = new Changelog();

		for (Attachment attachment : attachments) {
			ChangelogProperty prop = new ChangelogProperty();
			prop.setField("attachment");
			// Delete records the name as the original value and null as the new one; add does the
			// reverse. Each property also carries the attachment's id and name.
			if (delete) {
				prop.setOriginalValue(attachment.getName());
				prop.setNewValue(null);
			} else {
				prop.setOriginalValue(null);
				prop.setNewValue(attachment.getName());
			}

			// attachment info
			AttachmentInfo attachmentInfo = new AttachmentInfo();
			attachmentInfo.setAttachmentId(attachment.getId());
			attachmentInfo.setAttachmentName(attachment.getName());
			prop.setAttachmentInfo(attachmentInfo);

			log.addProperty(prop);
		}
		return log;
	}
}
