/*
 * Describes a version update as an activity whose content lists only the fields that changed. The
 * constructor compares the new and old versions once and keeps the resulting list.
 * createContentJson later writes the id, the name and that list. toChange decides for each field
 * whether the old and new values differ.
 */
package jp.co.cyrera.backlog.dto.activity.converter;

import static jp.co.cyrera.backlog.util.json.builder.JsonBuilder.property;

import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import jp.co.cyrera.backlog.dto.activity.ActivityType;
import jp.co.cyrera.backlog.entity.Version;
import jp.co.cyrera.backlog.util.json.builder.Json;
import jp.co.cyrera.backlog.util.json.builder.JsonBuilder;

import org.apache.commons.lang3.tuple.Pair;

public class VersionUpdatedActivityConverter extends AbstractActivityConverter<Version> {

	/**
	 * Null when no old version was given or no field differed. In that case "changes" is written
	 * as a JSON null.
	 */
	private List<Json> changes;

	public VersionUpdatedActivityConverter(Version version, Version oldVersion) {
		super(version);
		changes = createChanges(version, oldVersion);
	}

	public List<Json> createChanges(Version version, Version oldVersion) {
		if (oldVersion == null) {
			return null;
		}

		// Fields are compared in this order, which is also the order of the entries in the array.
		// Dates are compared as their formatted strings.
		List<Json> changes = Stream.of( //
				Pair.of("name", (Function<Version, String>) v -> v.getName()), //
				Pair.of("startDate", (Function<Version, String>) v -> formatDate(v.getStartDate())), //
				Pair.of("referenceDate", (Function<Version, String>) v -> formatDate(v.getReferenceDate())), //
				Pair.of("description", (Function<Version, String>) v -> v.getDescription()) //
		).flatMap(pair -> toChange(version, oldVersion, pair.getKey(), pair.getValue())) //
				.collect(Collectors.toList());

		if (changes.isEmpty()) {
			return null;
		} else {
			return changes;
		}

	}

	private static Stream<Json> toChange(Version version, Version oldVersion, String field, Function<Version, String> func) {
		String oldValue = func.apply(oldVersion);
		String newValue = func.apply(version);

		if (oldValue == null && newValue == null) {
			return Stream.empty();
		}

		// A null old value with a non-null new value falls through and counts as a change. A
		// non-null old value with a null new value fails equals and also counts. For example, old
		// description "a" and new null gives an entry with new_value null.
		if (oldValue != null && oldValue.equals(newValue)) {
			return Stream.empty();
		}

		return Stream.of(JsonBuilder.json( //
				property("field", field), //
				property("old_value", oldValue), //
				property("new_value", newValue) //
		));
	}

	@Override
	ActivityType getType() {
		return ActivityType.VERSION_UPDATED;
	}

	@Override
	final Integer getProjectId() {
		return getResouce().getProjectId();
	}

	@Override
	String createContentJson() {
		Version version = getResouce();
		Json json = JsonBuilder.json(property("id", version.getId()), //
				property("name", version.getName()), //
				property("changes", changes == null ? null : JsonBuilder.array(changes)));
		return json.build();
	}
}
