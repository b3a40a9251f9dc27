/*
 * Records a wiki page creation as a WIKI_CREATED activity. Its content is the shared wiki fields
 * from createWikiContentJson, wrapped into a JSON object.
 */
package jp.co.cyrera.backlog.dto.activity.converter;

import jp.co.cyrera.backlog.dto.activity.ActivityType;
import jp.co.cyrera.backlog.entity.Page;

public class WikiCreatedActivityConverter extends AbstractWikiActivityConverter {

	private static final long serialVersionUID = -7996431242728809481L;

	public WikiCreatedActivityConverter(Page resource) {
        super(resource);
    }

    @Override
    public ActivityType getType() {
        return ActivityType.WIKI_CREATED;
    }

    @Override
    public String createContentJson() {
        return "{" + createWikiContentJson() + "}";
    }
}
