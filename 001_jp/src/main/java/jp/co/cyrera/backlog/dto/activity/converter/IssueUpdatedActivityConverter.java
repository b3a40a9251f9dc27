/*
 * Converts a comment made during an issue update into activity content, and takes the project id
 * from the comment. The comment's issue supplies the base fields and attachments. The comment
 * itself supplies the comment fragment and the changes. An optional diff is placed after the issue
 * fields. Fragments are appended in a fixed order (issue, diff, comment, attachments, changes),
 * each only when present, and then wrapped in braces. The commented and notify subclasses reuse
 * this content and change only the type.
 */
package jp.co.cyrera.backlog.dto.activity.converter;

import jp.co.cyrera.backlog.dto.activity.ActivityType;
import jp.co.cyrera.backlog.entity.Comment;
import jp.co.cyrera.backlog.entity.Issue;
import jp.co.cyrera.backlog.service.StatusService;

import org.apache.commons.lang.StringUtils;

public class IssueUpdatedActivityConverter extends AbstractIssueActivityConverter<Comment> {

	private static final long serialVersionUID = -5937718023356596863L;

	private static final String FORMAT_JSON_DIFF = "\"diff\": \"%s\"";

	private final String diff;

	public IssueUpdatedActivityConverter(Comment resource, StatusService statusService) {
		// This form leaves diff null, so no diff member is written.
		this(resource, statusService, null);
	}

	public IssueUpdatedActivityConverter(Comment resource, StatusService statusService, final String diff) {
		super(resource, statusService, null);
		this.diff = diff;
	}

	@Override
	public ActivityType getType() {
		return ActivityType.ISSUE_UPDATED;
	}

	@Override
	final Integer getProjectId() {
		return getResouce().getProjectId();
	}

	@Override
	public String createContentJson() {
		Comment comment = this.getResouce();
		Issue issue = comment.getIssue();
		String contentJson = createIssueContentJson(issue);
		// Diff is tested with isNotEmpty, unlike the isNotBlank checks below, so a whitespace-only
		// diff is still written, escaped and quoted.
		if (StringUtils.isNotEmpty(diff)) {
			contentJson = contentJson + ", " + String.format(FORMAT_JSON_DIFF, escape(diff));
		}

		String jsonComment = createCommentContentJson(comment);
		if (StringUtils.isNotBlank(jsonComment)) {
			contentJson = contentJson + ", " + jsonComment;
		}

		String jsonAttachments = createAttachmentsContentJson(issue);
		if (StringUtils.isNotBlank(jsonAttachments)) {
			contentJson = contentJson + ", " + jsonAttachments;
		}

		String jsonChanges = createChangesContentJson(comment);
		if (StringUtils.isNotBlank(jsonChanges)) {
			contentJson = contentJson + ", " + jsonChanges;
		}

		return "{" + contentJson + "}";
	}
}
