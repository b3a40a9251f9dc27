/*
 * Converts Git tags to JSON. Each tag's creation time appears both in ISO 8601 form and, under
 * localized.created, in a caller-supplied pattern. The locale is taken from the current context
 * when the converter is built, and the list method converts each tag in order.
 */
package jp.co.cyrera.backlog.util.json;

import java.util.ArrayList;
import java.util.List;

import jp.co.cyrera.backlog.dto.git.GitTag;
import jp.co.cyrera.backlog.multilang.LocaleContext;
import jp.co.cyrera.backlog.util.DateFormatUtil;
import jp.co.cyrera.backlog.util.LocaleUtil;
import jp.co.cyrera.backlog.util.json.builder.Json;
import jp.co.cyrera.backlog.util.json.builder.JsonArray;

import org.apache.velocity.tools.generic.DateTool;

import static jp.co.cyrera.backlog.util.json.builder.JsonBuilder.array;
import static jp.co.cyrera.backlog.util.json.builder.JsonBuilder.json;
import static jp.co.cyrera.backlog.util.json.builder.JsonBuilder.property;

public class GitTagConverter {
    private DateFormatUtil dateFormatUtil;
    private String dateFormat;

    /**
     * dateFormat is a pattern string used only for the localized field; the ISO field ignores it.
     */
    public GitTagConverter(String dateFormat) {
        LocaleContext locale = LocaleUtil.getCurrentLocaleContext();
        this.dateFormatUtil = new DateFormatUtil(new DateTool(), locale);
        this.dateFormat = dateFormat;
    }

    public Json convertGitTag(GitTag tag) {
        Json json = json(
                property("tagName", tag.getTagName()),
                property("revision", tag.getRevision()),
                property("created", dateFormatUtil.toIso8601Format(tag.getCreated(), true)),
                property("localized", json(
                        property("created", dateFormatUtil.format(this.dateFormat, tag.getCreated()))
                ))
        );
        return json;
    }

    /**
     * Sized to the input; an empty list yields an empty array.
     */
    public JsonArray<Json> convertGitTagList(List<GitTag> tagList) {
        ArrayList<Json> jsonList = new ArrayList<>(tagList.size());
        for (GitTag tag : tagList) {
            jsonList.add(convertGitTag(tag));
        }
        return array(jsonList);
    }
}
