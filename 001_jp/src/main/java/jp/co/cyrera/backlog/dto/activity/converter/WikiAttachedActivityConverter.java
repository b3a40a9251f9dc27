/*
 * Builds an activity for attachments added to a wiki page. It reuses the wiki fields from the
 * parent and appends an "attachments" array holding each attachment's id, escaped name and size.
 * getType is inherited, so the activity type is WIKI_UPDATED, and the parent's diff and version
 * are not written.
 */
package jp.co.cyrera.backlog.dto.activity.converter;

import java.util.ArrayList;
import java.util.List;

import jp.co.cyrera.backlog.entity.Page;
import jp.co.cyrera.backlog.entity.PageAttachment;

import org.apache.commons.lang.StringUtils;

public class WikiAttachedActivityConverter extends WikiUpdatedActivityConverter {
	private static final long serialVersionUID = -6200581839049042174L;

	private static final String FORMAT_JSON_ATTACHMENT = "{ \"id\": %d, \"name\": \"%s\", \"size\": %d }";

    public WikiAttachedActivityConverter(Page resource) {
        super(resource);
    }

    @Override
    public String createContentJson() {
        String json = createWikiContentJson();
        String jsonAttachments = createAttachmentsContentJson();
        // An empty string means the page has no attachments, so the key is left out rather than
        // written as an empty array.
        if (StringUtils.isNotEmpty(jsonAttachments)) {
            json += ", " + jsonAttachments;
        }
        return "{" + json + "}";
    }

    protected String createAttachmentsContentJson() {
        Page page = getResouce();
        if (page.getAttachments() == null || page.getAttachments().size() == 0) {
            return "";
        }
        String jsonAttachments = "";
        List<String> attachments = new ArrayList<String>(page.getAttachments().size());
        for(PageAttachment attachment : page.getAttachments()) {
            attachments.add(String.format(FORMAT_JSON_ATTACHMENT, attachment.getId(),  escape(attachment.getName()), attachment.getSize()));
        }
        // Two attachments give "attachments": [{...},{...}], with the objects joined by a bare
        // comma.
        jsonAttachments = StringUtils.join(attachments, ",");
        return "\"attachments\": [" + jsonAttachments + "]";
    }
}
