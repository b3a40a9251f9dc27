/*
 * Records a pull-request update. It passes an optional comment and diff to the inherited
 * conversion through setComment and setDiff, called after the parent constructor, and reports
 * PULL_REQUEST_UPDATED.
 */
package jp.co.cyrera.backlog.dto.activity.converter;

import jp.co.cyrera.backlog.dto.activity.ActivityType;
import jp.co.cyrera.backlog.dto.git.GitRepository;
import jp.co.cyrera.backlog.entity.PullRequest;
import jp.co.cyrera.backlog.entity.PullRequestComment;

public class PullRequestUpdatedActivityConverter extends AbstractPullRequestActivityConverter {

	private static final long serialVersionUID = 7985287917388292615L;

	public PullRequestUpdatedActivityConverter(PullRequest resource, PullRequestComment comment, GitRepository repository) {
		// This form passes a null diff, leaving only the comment for the update.
		this(resource, comment, repository, null);
	}

	public PullRequestUpdatedActivityConverter(PullRequest resource, PullRequestComment comment, GitRepository repository, final String diff) {
		super(resource, repository);
		setComment(comment);
		setDiff(diff);
	}

	@Override
	ActivityType getType() {
		return ActivityType.PULL_REQUEST_UPDATED;
	}
}
