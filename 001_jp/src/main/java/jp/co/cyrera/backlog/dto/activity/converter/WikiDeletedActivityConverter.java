/*
 * Records a wiki page deletion as a WIKI_DELETED activity. Its content is the shared wiki fields
 * from createWikiContentJson, wrapped into a JSON object.
 */
package jp.co.cyrera.backlog.dto.activity.converter;

import jp.co.cyrera.backlog.dto.activity.ActivityType;
import jp.co.cyrera.backlog.entity.Page;

public class WikiDeletedActivityConverter extends AbstractWikiActivityConverter {

	private static final long serialVersionUID = -6200581839049042174L;

	public WikiDeletedActivityConverter(Page resource) {
        super(resource);
    }

    @Override
    public ActivityType getType() {
        return ActivityType.WIKI_DELETED;
    }

    @Override
    public String createContentJson() {
        return "{" + createWikiContentJson() + "}";
    }
}
