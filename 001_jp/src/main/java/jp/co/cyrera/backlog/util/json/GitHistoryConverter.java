/*
 * Converts Git commit history to nested JSON: a history holds date groups, and each date group
 * holds revisions. convertGitHistory walks down through convertGitDateHistoryList,
 * convertGitDateHistory and convertGitBaseRevisionList to convertGitBaseRevision, keeping the
 * input order at each level. Dates and times are formatted in the locale captured at construction,
 * using patterns looked up from text keys. Authors go through the shared user converter.
 */
package jp.co.cyrera.backlog.util.json;

import com.opensymphony.xwork.TextProvider;

import java.util.ArrayList;
import java.util.List;

import jp.co.cyrera.backlog.dto.git.GitBaseRevision;
import jp.co.cyrera.backlog.dto.git.GitHistory;
import jp.co.cyrera.backlog.multilang.LocaleContext;
import jp.co.cyrera.backlog.util.DateFormatUtil;
import jp.co.cyrera.backlog.util.LocaleUtil;
import jp.co.cyrera.backlog.util.TextProviderUtil;
import jp.co.cyrera.backlog.util.json.builder.Json;
import jp.co.cyrera.backlog.util.json.builder.JsonArray;

import org.apache.velocity.tools.generic.DateTool;

import static jp.co.cyrera.backlog.util.json.builder.JsonBuilder.array;
import static jp.co.cyrera.backlog.util.json.builder.JsonBuilder.json;
import static jp.co.cyrera.backlog.util.json.builder.JsonBuilder.property;

public class GitHistoryConverter {

    /**
     * Resolved once per instance; it supplies the "format.date" and "format.time.1" patterns.
     */
    private final TextProvider textProvider = TextProviderUtil.getTextProvider();
    private final DateFormatUtil dateFormatUtil;

    public GitHistoryConverter() {
        LocaleContext locale = LocaleUtil.getCurrentLocaleContext();
        this.dateFormatUtil = new DateFormatUtil(new DateTool(), locale);
    }

    /**
     * last is copied through as given, so this converter does not compute it.
     */
    public Json convertGitHistory(GitHistory history, boolean last) {
        return json(
                property("dateHistories", convertGitDateHistoryList(history.getDateHistories())),
                property("last", last)
        );
    }

    public JsonArray<Json> convertGitDateHistoryList(List<GitHistory.GitDateHistory> historyList) {
        ArrayList<Json> list = new ArrayList<Json>(historyList.size());
        for (GitHistory.GitDateHistory history : historyList) {
            list.add(convertGitDateHistory(history));
        }
        return array(list);
    }

    /**
     * dateId uses the fixed yyyyMMdd pattern behind a "date-" prefix, so its shape is the same in
     * every language. date is the same day printed in the localized "format.date" pattern.
     */
    public Json convertGitDateHistory(GitHistory.GitDateHistory history) {
        return json(
                property("dateId", "date-" + dateFormatUtil.format("yyyyMMdd", history.getDate())),
                property("date", dateFormatUtil.format(textProvider.getText("format.date"), history.getDate())),
                property("revisions", convertGitBaseRevisionList(history.getRevisions()))
        );
    }

    /**
     * An empty revision list gives an empty array.
     */
    public JsonArray<Json> convertGitBaseRevisionList(List<GitBaseRevision> revs) {
        ArrayList<Json> list = new ArrayList<Json>(revs.size());
        for (GitBaseRevision rev : revs) {
            list.add(convertGitBaseRevision(rev));
        }
        return array(list);
    }

    /**
     * Revision times use the "format.time.1" text pattern, and the author is converted with the
     * same user converter used elsewhere.
     */
    public Json convertGitBaseRevision(GitBaseRevision rev) {
        return json(
                property("revision", rev.getRevision()),
                property("labelRevision", rev.getLabelRevision()),
                property("author", IssueToJsonConverter2.convertUser(rev.getAuthor())),
                property("message", rev.getMessage()),
                property("updated", dateFormatUtil.format(textProvider.getText("format.time.1"), rev.getUpdated()))
        );
    }
}
