/*
 * Holds the list of field changes made to a pull request and turns it into a JSON array. Each
 * entry records a required field name, optional old and new values as strings, and optional
 * attachment info. PullRequestChangelogFactory converts each entry to JSON, and toJson on the
 * changelog collects those objects in order.
 */
package jp.co.cyrera.backlog.service.impl;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import jp.co.cyrera.backlog.entity.AttachmentInfo;
import jp.co.cyrera.backlog.util.json.builder.Json;
import jp.co.cyrera.backlog.util.json.builder.JsonArray;
import jp.co.cyrera.backlog.util.json.builder.JsonBuilder;

public class PullRequestChangelog {

    /**
     * Values are kept as strings, so numeric changes are stored in their toString form and null
     * stays null.
     */
    public static final class PullRequestChangelogEntry {
        private final String fieldName;
        private final String originalValue;
        private final String newValue;
        private final AttachmentInfo attachmentInfo;

        public PullRequestChangelogEntry(String fieldName, Number originalValue, Number newValue) {
            this(
                    fieldName,
                    originalValue == null ? null : originalValue.toString(),
                    newValue == null ? null : newValue.toString()
            );
        }

        public PullRequestChangelogEntry(String fieldName, String originalValue, String newValue) {
            this(fieldName, originalValue, newValue, null);
        }

        public PullRequestChangelogEntry(String fieldName, String originalValue, String newValue,
                AttachmentInfo attachmentInfo) {
            // A null field name is rejected at construction, so every entry has a field name.
            if (fieldName == null) {
                throw new IllegalArgumentException("fieldName is required.");
            }
            this.fieldName = fieldName;
            this.originalValue = originalValue;
            this.newValue = newValue;
            this.attachmentInfo = attachmentInfo;
        }

        public String getFieldName() {
            return fieldName;
        }

        public String getNewValue() {
            return newValue;
        }

        public String getOriginalValue() {
            return originalValue;
        }

        public AttachmentInfo getAttachmentInfo() {
            return attachmentInfo;
        }

        public Json toJson() {
            return PullRequestChangelogFactory.toJson(this);
        }
    }

    private List<PullRequestChangelogEntry> entries;

    public PullRequestChangelog(List<PullRequestChangelogEntry> entries) {
        // The list is wrapped as a read-only view, so callers cannot modify it through getEntries,
        // but changes made to the passed list still show through.
        this.entries = Collections.unmodifiableList(entries);
    }

    public List<PullRequestChangelogEntry> getEntries() {
        return entries;
    }

    public boolean isEmpty() {
        return this.entries == null || this.entries.isEmpty();
    }

    public JsonArray<Json> toJson() {
        // Entries keep their order in the array, and an empty list gives an empty JSON array.
        List<Json> jsonList = entries.stream()
                .map(PullRequestChangelogEntry::toJson)
                .collect(Collectors.toList());
        return JsonBuilder.array(jsonList);
    }
}
