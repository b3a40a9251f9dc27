/*
 * Records a wiki page edit as a WIKI_UPDATED activity. The content starts with the shared wiki
 * fields. It adds an escaped "diff" only when the diff is non-empty, and a "version" only when one
 * was given. The one-argument constructor sets neither, so the content is just the wiki fields.
 */
package jp.co.cyrera.backlog.dto.activity.converter;

import jp.co.cyrera.backlog.dto.activity.ActivityType;
import jp.co.cyrera.backlog.entity.Page;

import org.apache.commons.lang.StringUtils;

public class WikiUpdatedActivityConverter extends AbstractWikiActivityConverter {

	private static final long serialVersionUID = -6747835984984036002L;

	private static final String FORMAT_JSON_DIFF = "\"diff\": \"%s\"";

	private static final String FORMAT_JSON_VERSION = "\"version\": %d";

	private final String diff;

	private final Integer version;

	public WikiUpdatedActivityConverter(Page resource) {
		super(resource);
		this.diff = StringUtils.EMPTY;
		this.version = null;
	}

	public WikiUpdatedActivityConverter(Page resource, String diff, Integer version) {
		super(resource);
		this.diff = diff;
		this.version = version;
	}

	@Override
	public ActivityType getType() {
		return ActivityType.WIKI_UPDATED;
	}

	@Override
	public String createContentJson() {
		String json = createWikiContentJson();

		// isNotEmpty rejects both null and "", so neither of them writes a diff key.
		if (StringUtils.isNotEmpty(diff)) {
			json += ", " + String.format(FORMAT_JSON_DIFF, escape(diff));
		}
		if (version != null) {
			json += ", " + String.format(FORMAT_JSON_VERSION, version);
		}
		return "{" + json + "}";
	}
}
