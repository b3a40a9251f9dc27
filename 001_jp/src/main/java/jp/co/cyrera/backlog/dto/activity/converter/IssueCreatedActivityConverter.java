/*
 * Turns a newly created issue into activity content, and takes the project id straight from the
 * issue. createContentJson asks the parent helpers for four fragments: issue fields, standard
 * attributes, custom attributes and attachments. It joins them into one object, and the issue
 * fragment is always kept.
 */
package jp.co.cyrera.backlog.dto.activity.converter;

import jp.co.cyrera.backlog.dto.activity.ActivityType;
import jp.co.cyrera.backlog.entity.Issue;
import jp.co.cyrera.backlog.service.AttributeService;
import jp.co.cyrera.backlog.service.StatusService;

import org.apache.commons.lang.StringUtils;

public class IssueCreatedActivityConverter extends AbstractIssueActivityConverter<Issue> {

	private static final long serialVersionUID = -398633295561070144L;

	public IssueCreatedActivityConverter(Issue resource, StatusService statusService, AttributeService attributeService) {
		super(resource, statusService, attributeService);
	}

	@Override
	public ActivityType getType() {
		return ActivityType.ISSUE_CREATED;
	}

	@Override
	final Integer getProjectId() {
		return getResouce().getProjectId();
	}

	@Override
	public String createContentJson() {
		Issue issue = getResouce();
		String contentJson = createIssueContentJson(issue);
		String attributeJson = createIssueAttributeContentJson(issue);
		String customAttributeJson = createIssueCustomAttributeContentJson(issue);
		String jsonAttachments = createAttachmentsContentJson(issue);
		// A fragment is appended with ", " only when it is non-empty, so a missing one leaves no
		// stray comma. For example, base plus attachments alone gives {base, attachments}.
		if (StringUtils.isNotEmpty(attributeJson)) {
			contentJson = contentJson + ", " + attributeJson;
		}

		if (StringUtils.isNotEmpty(customAttributeJson)) {
			contentJson = contentJson + ", " + customAttributeJson;
		}
		if (StringUtils.isNotEmpty(jsonAttachments)) {
			contentJson = contentJson + ", " + jsonAttachments;
		}
		return "{" + contentJson + "}";
	}
}
