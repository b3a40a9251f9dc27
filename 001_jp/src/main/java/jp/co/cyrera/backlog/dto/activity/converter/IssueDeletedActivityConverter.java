/*
 * Produces the deletion activity for an issue. It passes no services to the parent, because only
 * the issue's id and key id are written.
 */
package jp.co.cyrera.backlog.dto.activity.converter;

import jp.co.cyrera.backlog.dto.activity.ActivityType;
import jp.co.cyrera.backlog.entity.Issue;

public class IssueDeletedActivityConverter extends AbstractIssueActivityConverter<Issue> {

	private static final long serialVersionUID = 6113727324649670627L;

	private static final String FORMAT_JSON_CONTENT = "\"id\": %d, \"key_id\": %d";

	public IssueDeletedActivityConverter(Issue resource) {
		super(resource, null, null);
	}

	@Override
	public ActivityType getType() {
		return ActivityType.ISSUE_DELETED;
	}

	@Override
	final Integer getProjectId() {
		return getResouce().getProjectId();
	}

	@Override
	public String createContentJson() {
		Issue issue = getResouce();
		// With id 12 and key id 3, the content becomes {"id": 12, "key_id": 3}. Both are written
		// as bare numbers.
		String contentJson = String.format(FORMAT_JSON_CONTENT, issue.getId(), issue.getKeyId());
		return "{" + contentJson + "}";
	}
}
