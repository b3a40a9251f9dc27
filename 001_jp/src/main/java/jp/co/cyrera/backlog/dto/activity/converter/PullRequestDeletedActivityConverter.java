/*
 * Overrides the inherited content for a deleted pull request and writes only three members: its
 * id, its number, and a repository object. The repository object comes from createRepositoryJson,
 * applied to the repository field that the parent constructor sets.
 */
package jp.co.cyrera.backlog.dto.activity.converter;

import jp.co.cyrera.backlog.dto.activity.ActivityType;
import jp.co.cyrera.backlog.dto.git.GitRepository;
import jp.co.cyrera.backlog.entity.PullRequest;
import jp.co.cyrera.backlog.util.json.builder.Json;
import jp.co.cyrera.backlog.util.json.builder.JsonBuilder;

public class PullRequestDeletedActivityConverter extends AbstractPullRequestActivityConverter {

	private static final long serialVersionUID = 2550222681985991394L;

	public PullRequestDeletedActivityConverter(PullRequest resource, GitRepository repository) {
		super(resource, repository);
	}

	@Override
	ActivityType getType() {
		return ActivityType.PULL_REQUEST_DELETED;
	}

	@Override
	String createContentJson() {

		PullRequest pullRequest = this.getResouce();
		// No comment or diff is written, even if the parent would otherwise include them.
		Json json = JsonBuilder.json(
				JsonBuilder.property("id", pullRequest.getId()),
				JsonBuilder.property("number", pullRequest.getNumber()),
				JsonBuilder.property("repository", createRepositoryJson(repository))
		);

		return json.build();
	}
}
