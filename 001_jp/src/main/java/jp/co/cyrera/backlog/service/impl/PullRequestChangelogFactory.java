/*
 * Builds PullRequestChangelog objects, each a list of entries that name a field with its old and
 * new value. They come from diffing two PullRequest snapshots, from fixed events (creation,
 * attachment added or deleted, a pushed commit), or from parsing a JSON array text. toJson writes
 * an entry with the keys field, originalValue, newValue and attachmentInfo (holding id and name).
 * convertChangelogEntry reads those same keys, so an array of objects shaped like toJson's output
 * parses back through create(String). Every member is static and no state is kept.
 */
package jp.co.cyrera.backlog.service.impl;

import static jp.co.cyrera.backlog.util.json.builder.JsonBuilder.json;
import static jp.co.cyrera.backlog.util.json.builder.JsonBuilder.property;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import jp.co.cyrera.backlog.dto.git.GitBaseRevision;
import jp.co.cyrera.backlog.entity.AttachmentInfo;
import jp.co.cyrera.backlog.entity.PullRequest;
import jp.co.cyrera.backlog.entity.PullRequestAttachment;
import jp.co.cyrera.backlog.service.impl.PullRequestChangelog.PullRequestChangelogEntry;
import jp.co.cyrera.backlog.util.json.builder.Json;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PullRequestChangelogFactory {

    public static PullRequestChangelog create(final PullRequest orig, final PullRequest modified) {
        // Only fields whose values differ add an entry, in the fixed order summary, description,
        // status, assigner, issue. Identical snapshots give an empty changelog, and Objects.equals
        // treats null on both sides as unchanged.
        final ArrayList<PullRequestChangelogEntry> entryList = new ArrayList<PullRequestChangelog.PullRequestChangelogEntry>();

        if (!Objects.equals(orig.getSummary(), modified.getSummary())) {
            entryList.add(new PullRequestChangelogEntry("summary", orig.getSummary(), modified.getSummary()));
        }
        if (!Objects.equals(orig.getDescription(), modified.getDescription())) {
            entryList.add(new PullRequestChangelogEntry("description", orig.getDescription(), modified.getDescription()));
        }
        if (!Objects.equals(orig.getStatusId(), modified.getStatusId())) {
            entryList.add(new PullRequestChangelogEntry("status", orig.getStatusId(), modified.getStatusId()));
        }
        if (!Objects.equals(orig.getAssignerId(), modified.getAssignerId())) {
            // Compares by id but records the assigner's name. A null id records null, and a
            // non-null id needs getAssigner() to return an object, or this throws
            // NullPointerException.
            entryList.add(new PullRequestChangelogEntry("assigner", orig.getAssignerId() == null ? null : orig.getAssigner().getName(), modified.getAssignerId() == null ? null : modified.getAssigner().getName()));
        }
        if (!Objects.equals(orig.getIssueId(), modified.getIssueId())) {
            // As with assigner, ids are compared but issue keys are recorded, and getIssue() must
            // return an object whenever the id is set.
            entryList.add(new PullRequestChangelogEntry("issue", orig.getIssueId() == null ? null : orig.getIssue().getKey(), modified.getIssueId() == null ? null : modified.getIssue().getKey()));
        }

        return new PullRequestChangelog(entryList);
    }

    public static PullRequestChangelog createPullRequestCreateNotification() {
        // Marker entry whose original value is empty text and whose new value names the event
        // rather than a field value.
        return new PullRequestChangelog(Collections.singletonList(new PullRequestChangelogEntry("notification", "", "pullRequestCreate")));
    }

    public static PullRequestChangelog createAddAttachment(List<PullRequestAttachment> attachments) {
        // One entry per attachment, with no original value, the name as new value, and an
        // AttachmentInfo carrying id and name. An empty list gives an empty changelog.
        return new PullRequestChangelog(attachments.stream().map(a -> {
            AttachmentInfo attachmentInfo = new AttachmentInfo();
            attachmentInfo.setAttachmentId(a.getId());
            attachmentInfo.setAttachmentName(a.getName());
            return new PullRequestChangelogEntry("attachment", null, a.getName(), attachmentInfo);
        }).collect(Collectors.toList()));
    }

    public static PullRequestChangelog createDeleteAttachment(PullRequestAttachment attachment) {
        // Deletion mirrors addition: the name moves to the original value, the new value is null,
        // and no AttachmentInfo is attached.
        return new PullRequestChangelog(Collections.singletonList(new PullRequestChangelogEntry("attachment", attachment.getName(), null)));
    }

    public static PullRequestChangelog create(String changelog) throws JSONException {
        // Null or empty text means no entries rather than a parse error. Malformed text, or an
        // element that is not an object, makes JSONArray or getJSONObject throw JSONException.
        if (changelog == null || changelog.isEmpty()) {
            return new PullRequestChangelog(Collections.<PullRequestChangelogEntry> emptyList());
        }
        JSONArray entries = new JSONArray(changelog);
        final int length = entries.length();
        ArrayList<PullRequestChangelogEntry> entryList = new ArrayList<PullRequestChangelog.PullRequestChangelogEntry>(length);
        for (int i = 0; i < length; ++i) {
            entryList.add(convertChangelogEntry(entries.getJSONObject(i)));
        }
        return new PullRequestChangelog(entryList);
    }

    public static PullRequestChangelog create(GitBaseRevision revision) {
        // Keeps the first ten characters of the revision as the new value; a revision shorter than
        // ten characters makes substring throw StringIndexOutOfBoundsException.
        return new PullRequestChangelog(Collections.singletonList(new PullRequestChangelogEntry("commit", "", revision.getRevision().substring(0, 10))));
    }

    private static PullRequestChangelogEntry convertChangelogEntry(JSONObject entry) throws JSONException {
        // field is required and getString throws JSONException if it is absent. The other keys are
        // optional, because isNull is true both for a missing key and for JSON null, which leaves
        // the value null.
        String field = entry.getString("field");
        String originalValue = null;
        if (!entry.isNull("originalValue")) {
            originalValue = entry.getString("originalValue");
        }
        String newValue = null;
        if (!entry.isNull("newValue")) {
            newValue = entry.getString("newValue");
        }
        AttachmentInfo attachmentInfo = null;
        if (!entry.isNull("attachmentInfo")) {
            JSONObject attachmentInfoObj = entry.getJSONObject("attachmentInfo");
            attachmentInfo = new AttachmentInfo();
            // When attachmentInfo is present, both id and name inside it are required.
            attachmentInfo.setAttachmentId(attachmentInfoObj.getInt("id"));
            attachmentInfo.setAttachmentName(attachmentInfoObj.getString("name"));
        }
        return new PullRequestChangelogEntry(field, originalValue, newValue, attachmentInfo);
    }

    public static Json toJson(PullRequestChangelogEntry entry) {
        return json(property("field", entry.getFieldName()), property("originalValue", entry.getOriginalValue()),
                property("newValue", entry.getNewValue()), property("attachmentInfo", toJson(entry.getAttachmentInfo())));
    }

    public static Json toJson(AttachmentInfo entry) {
        // Null passes through, so an entry without attachment info gets a null attachmentInfo
        // property.
        if (entry == null) {
            return null;
        }
        return json(property("id", entry.getAttachmentId()), property("name", entry.getAttachmentName()));
    }

}
