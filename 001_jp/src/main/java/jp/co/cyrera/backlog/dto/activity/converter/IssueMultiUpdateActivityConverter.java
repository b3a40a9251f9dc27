/*
 * Builds one activity for a bulk edit that applied a single changelog to several issues. The
 * transaction id is held as the parent's resource, and the project id is passed in rather than
 * read from an issue. createContentJson walks the changelog properties, lifts out the comment
 * property and turns the others into field/new-value entries. It then adds a link array of the
 * affected issues, each carrying its own comment when commentMap has one under that issue id. The
 * JSON is assembled by hand with String.format, the inherited escape and JSONObject.quote.
 */
package jp.co.cyrera.backlog.dto.activity.converter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import jp.co.cyrera.backlog.dto.activity.ActivityType;
import jp.co.cyrera.backlog.entity.Changelog;
import jp.co.cyrera.backlog.entity.ChangelogProperty;
import jp.co.cyrera.backlog.entity.Comment;
import jp.co.cyrera.backlog.entity.Issue;
import jp.co.cyrera.backlog.service.StatusService;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class IssueMultiUpdateActivityConverter extends AbstractIssueActivityConverter<Long> {

    protected final static String FORMAT_URL = "view/%s";
    /**
     * All three link values sit inside quotes, so the id and key id come out as JSON strings. The
     * title must be escaped before it is formatted in.
     */
    protected final static String FORMAT_JSON_LINK = "\"id\": \"%s\", \"key_id\": \"%s\", \"title\": \"%s\"";
    /**
     * The comment is appended without quotes because %s receives an object already built by
     * createCommentJson.
     */
    protected final static String FORMAT_JSON_LINK_WITH_COMMENT = FORMAT_JSON_LINK + ", \"comment\": %s";
    /**
     * One change entry records only the new value, and type separates standard from custom fields.
     */
    protected final static String FORMAT_JSON_CHANGE_WITHOUT_OLD = "{ \"field\": \"%s\", \"new_value\": \"%s\", \"type\": \"%s\" }";

    private final List<Issue> issueList;
    private final Integer projectId;
    private final Changelog changelog;
    /**
     * Comments are keyed by issue id, and an issue without an entry gets a link with no comment
     * member.
     */
    private final Map<Integer, Comment> commentMap;

    public IssueMultiUpdateActivityConverter(Integer projectId,
                                             Changelog changeLog,
                                             Long transactionId,
                                             StatusService statusService,
                                             List<Issue> issueList,
                                             Map<Integer, Comment> commentMap) {

        // The transaction id becomes the resource and is read back through getResouce as tx_id; no
        // attribute service is passed.
        super(transactionId, statusService, null);
        this.projectId = projectId;
        this.changelog = changeLog;
        this.issueList = issueList;
        this.commentMap = commentMap;
    }

    @Override
    ActivityType getType() {
        return ActivityType.ISSUE_MULTI_UPDATED;
    }

    @Override
    Integer getProjectId() {
        return projectId;
    }

    @Override
    String createContentJson() {
        // A missing changelog or an empty property list yields an empty string rather than an
        // empty object.
        if (this.changelog == null || this.changelog.getProperties() == null || this.changelog.getProperties().size() == 0) {
            return "";
        }

        String comment = null;
        List<String> changes = new ArrayList<String>(this.changelog.getProperties().size());
        for (ChangelogProperty property : this.changelog.getProperties()) {
            String field = property.getField();
            // The comment arrives as a changelog property but goes into its own member instead of
            // the changes list. If several such properties appear, the last one wins.
            if ("comment".equals(field)) {
                comment = StringUtils.defaultString(property.getNewValue());
                continue;
            }

            String type;
            // A property that carries an attribute is marked custom; every other property is
            // standard.
            if (property.hasAttribute()) {
                type = "custom";
            } else {
                type = "standard";
            }
            // A null new value becomes an empty string, so the format never writes the word null.
            String newValue = StringUtils.defaultString(property.getNewValue());
            changes.add(String.format(FORMAT_JSON_CHANGE_WITHOUT_OLD, escape(field), escape(newValue), type));
        }
        // Entries are joined with a bare comma. When the only property is the comment, this string
        // is empty and changes becomes [].
        String jsonChanges = StringUtils.join(changes, ',');
        Long txId = this.getResouce();
        StringBuilder sb = new StringBuilder();
        // tx_id is quoted, so the transaction id is written as a string, e.g. {"tx_id": "42", ...
        sb.append("{\"tx_id\": \"").append(txId).append("\",");

        // This skips both cases: no comment property (comment stays null) and a comment property
        // whose null value was defaulted to "".
        if (comment != null && !comment.isEmpty()) {
            sb.append("\"comment\": {");
            sb.append("\"content\" : ");
            // JSONObject.quote adds the surrounding quotes and escapes the text, so the raw
            // comment is passed in.
            sb.append(JSONObject.quote(comment));
            sb.append("},");
        }

        sb.append("\"link\": ");
        sb.append(createLinkJson(issueList, commentMap));
        sb.append(",");
        sb.append(" \"changes\": [").append(jsonChanges).append("]");
        sb.append("}");
        return sb.toString();
    }

    private String createLinkJson(List<Issue> issueList, final Map<Integer, Comment> commentMap) {

        // The caller's list is sorted in place by issue id, so it is reordered as a side effect
        // and the links come out in ascending id order.
        Collections.sort(issueList, new Comparator<Issue>() {
            @Override
            public int compare(Issue i1, Issue i2) {
                return i1.getId() - i2.getId();
            }
        });

        ArrayList<String> linkList = new ArrayList<String>();
        for (Issue issue : issueList) {
            Integer keyId = issue.getKeyId();
            String title = issue.getSummary();
            // commentMap.get is called for every issue, so the map must be non-null whenever the
            // list has entries.
            Comment comment = commentMap.get(issue.getId());
            if (comment == null) {
                linkList.add("{" + String.format(FORMAT_JSON_LINK, issue.getId(), keyId, escape(title)) + "}");
            } else {
                linkList.add("{" + String.format(FORMAT_JSON_LINK_WITH_COMMENT, issue.getId(), keyId, escape(title), createCommentJson(comment)) + "}");
            }
        }
        // An empty issue list gives [].
        return "[" + StringUtils.join(linkList, ",") + "]";
    }

    private String createCommentJson(Comment comment) {
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        // The comment id is written as a bare number and the content through JSONObject.quote,
        // which handles embedded quotes and newlines.
        sb.append("\"id\" : ").append(comment.getId());
        sb.append(", \"content\" : ").append(JSONObject.quote(comment.getContent()));
        sb.append("}");
        return sb.toString();
    }
}
