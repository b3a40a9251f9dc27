/*
 * Defines a fixed set of three timeline activity kinds, each an id paired with a short name, and
 * maps ids back to them by array position. Labels shown to users come from the text provider
 * rather than from the name field.
 */
package jp.co.cyrera.backlog.dto.timeline;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.cyrera.backlog.util.TextProviderUtil;

public class ActivityType implements Serializable {
	
	private static final long serialVersionUID = 3848704497729164355L;
	
	public static final ActivityType CREATE_ISSUE = new ActivityType(1, "issue");
	public static final ActivityType UPDATE_ISSUE = new ActivityType(2, "update");
	public static final ActivityType CREATE_COMMENT = new ActivityType(3, "comment");
	
	/**
	 * Array order must match the ids, because valueOf reads types[id - 1], so id 2 gives
	 * UPDATE_ISSUE.
	 */
	private static final ActivityType[] types = {CREATE_ISSUE, UPDATE_ISSUE, CREATE_COMMENT};
	
	private Integer id;
	private String name;
	
	public ActivityType(Integer id, String name) {
		this.id = id;
		this.name = name;
	}
	
	public Integer getId() {
		return id;
	}
	
	public String getName() {
		return name;
	}
	
	public static final ActivityType valueOf(Integer id) {
		// Accepts only 1 to types.length, so null, 0 or 4 throw IllegalArgumentException.
		if (id != null && 1 <= id && id <= types.length) {
			return types[id - 1];
		}
		throw new IllegalArgumentException("id is invalid [" + id + "]");
	}
	
	public static final List<ActivityType> types() {
		return Collections.unmodifiableList(Arrays.asList(types));
	}
	
	public String getLocalizedLabel() {
		if (getId() == null) {
			return "";
		}
		// Looks up a key built from the id, e.g. lbl.activityType.3 for CREATE_COMMENT.
		return TextProviderUtil.getTextProvider().getText("lbl.activityType." + getId());
	}
	
	public Map<String, Object> toMap() {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("id", id);
		// The name entry holds the localized label, not the name field.
		map.put("name", getLocalizedLabel());
		return map;
	}
	
}
