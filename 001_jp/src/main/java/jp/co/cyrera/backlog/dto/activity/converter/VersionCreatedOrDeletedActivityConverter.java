/*
 * Builds the activity content for a version being created or deleted. The caller chooses the
 * ActivityType, and the project id is read from the version itself. The content is a JSON object
 * of the version's id, name, formatted start and reference dates, and description, assembled with
 * JsonBuilder.
 */
package jp.co.cyrera.backlog.dto.activity.converter;

import static jp.co.cyrera.backlog.util.json.builder.JsonBuilder.property;

import jp.co.cyrera.backlog.dto.activity.ActivityType;
import jp.co.cyrera.backlog.entity.Version;
import jp.co.cyrera.backlog.util.json.builder.Json;
import jp.co.cyrera.backlog.util.json.builder.JsonBuilder;

public class VersionCreatedOrDeletedActivityConverter extends AbstractActivityConverter<Version> {

	/**
	 * Returned unchanged by getType, so the caller decides whether the activity is recorded as a
	 * creation or a deletion.
	 */
	private ActivityType activityType;

	public VersionCreatedOrDeletedActivityConverter(Version version, ActivityType activityType) {
		super(version);
		this.activityType = activityType;
	}

	@Override
	final Integer getProjectId() {
		return getResouce().getProjectId();
	}

	@Override
	public ActivityType getType() {
		return activityType;
	}

	@Override
	String createContentJson() {
		Version version = getResouce();
		Json json = JsonBuilder.json(
				property("id", version.getId()), //
				property("name", version.getName()), //
				property("start_date", formatDate(version.getStartDate())), //
				property("reference_date", formatDate(version.getReferenceDate())), //
				property("description", version.getDescription()) //
		);
		return json.build();
	}

}
