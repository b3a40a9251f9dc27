/*
 * Records a comment on a pull request. The inherited pull-request conversion builds the content,
 * and the constructor hands the comment to it through setComment once the parent is set up.
 */
package jp.co.cyrera.backlog.dto.activity.converter;

import jp.co.cyrera.backlog.dto.activity.ActivityType;
import jp.co.cyrera.backlog.dto.git.GitRepository;
import jp.co.cyrera.backlog.entity.PullRequest;
import jp.co.cyrera.backlog.entity.PullRequestComment;

public class PullRequestCommentedActivityConverter extends AbstractPullRequestActivityConverter {

	private static final long serialVersionUID = 7541634502772409889L;

	public PullRequestCommentedActivityConverter(PullRequest resource, PullRequestComment comment, GitRepository repository) {
		super(resource, repository);
		setComment(comment);
	}

	@Override
	ActivityType getType() {
		return ActivityType.PULL_REQUEST_COMMENTED;
	}

}
