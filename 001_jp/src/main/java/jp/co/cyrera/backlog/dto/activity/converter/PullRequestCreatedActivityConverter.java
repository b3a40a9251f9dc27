/*
 * Records a newly created pull request. The content comes entirely from the inherited pull-request
 * conversion, and this class only reports PULL_REQUEST_CREATED.
 */
package jp.co.cyrera.backlog.dto.activity.converter;

import jp.co.cyrera.backlog.dto.activity.ActivityType;
import jp.co.cyrera.backlog.dto.git.GitRepository;
import jp.co.cyrera.backlog.entity.PullRequest;

public class PullRequestCreatedActivityConverter extends AbstractPullRequestActivityConverter {

	private static final long serialVersionUID = 9023571319476446142L;

	public PullRequestCreatedActivityConverter(PullRequest resource, GitRepository repository) {
		super(resource, repository);
	}

	@Override
	ActivityType getType() {
		return ActivityType.PULL_REQUEST_CREATED;
	}
}
