/*
 * Turns a Repository into a GIT_REPOSITORY_CREATED activity. The project ID is read from the
 * repository itself. createContentJson() builds one top-level property holding a nested object
 * with the id, name and description, then serializes it with build().
 */
package jp.co.cyrera.backlog.dto.activity.converter;

import jp.co.cyrera.backlog.dto.activity.ActivityType;
import jp.co.cyrera.backlog.entity.Repository;
import jp.co.cyrera.backlog.util.json.builder.Json;
import jp.co.cyrera.backlog.util.json.builder.JsonBuilder;

/**
 * The content holds the new repository under "repository" (id, name, description), the object
 * GitRepositoryActivity reads the link from.
 */
public class GitRepositoryCreatedActivityConverter extends AbstractActivityConverter<Repository> {

	private static final long serialVersionUID = 1L;

	public GitRepositoryCreatedActivityConverter(Repository repository) {
		super(repository);
	}

	/**
	 * Declared final so subclasses cannot change where the project ID comes from.
	 */
	@Override
	final Integer getProjectId() {
		return getResouce().getProjectId();
	}

	@Override
	ActivityType getType() {
		return ActivityType.GIT_REPOSITORY_CREATED;
	}

	@Override
	String createContentJson() {
		Repository repository = getResouce();
		Json json = JsonBuilder.json(
				JsonBuilder.property("repository", JsonBuilder.json(
						JsonBuilder.property("id", repository.getId()),
						JsonBuilder.property("name", repository.getName()),
						JsonBuilder.property("description", repository.getDescription()))));
		return json.build();
	}
}
