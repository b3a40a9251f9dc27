/*
 * Builds a Changelog by comparing an issue's old and new state field by field and adding one
 * ChangelogProperty for each difference, plus entries for attachments, custom attribute values,
 * commit info and notification info. Callers chain the add overloads on one builder, then call
 * get, which hands over what has been collected and starts a new empty Changelog, so the builder
 * can be reused. Text fields are compared with stringEquals after normalizing line endings. Entity
 * fields are compared by id. Lists, dates and hours are first turned into display strings.
 */
package jp.co.cyrera.backlog.service.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import jp.co.cyrera.backlog.dto.attribute.AttributeDef;
import jp.co.cyrera.backlog.dto.attribute.AttributeValue;
import jp.co.cyrera.backlog.dto.attribute.ViewValue;
import jp.co.cyrera.backlog.dto.attribute.ViewValueConverter;
import jp.co.cyrera.backlog.entity.Attachment;
import jp.co.cyrera.backlog.entity.AttachmentInfo;
import jp.co.cyrera.backlog.entity.AttributeProperty;
import jp.co.cyrera.backlog.entity.Changelog;
import jp.co.cyrera.backlog.entity.ChangelogProperty;
import jp.co.cyrera.backlog.entity.CommitInfo;
import jp.co.cyrera.backlog.entity.Identity;
import jp.co.cyrera.backlog.entity.Issue;
import jp.co.cyrera.backlog.entity.Namable;
import jp.co.cyrera.backlog.entity.NotificationInfo;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.time.DateFormatUtils;
import org.apache.velocity.tools.generic.NumberTool;

class ChangelogBuilder {

    /**
     * Collects every property added since the last reset; all add overloads write into it.
     */
    private Changelog changeLog;

    /**
     * One static instance formats the hour values for every builder.
     */
    private static final NumberTool numberTool = new NumberTool();

    public ChangelogBuilder() {
        reset();
    }

    private void reset() {
        changeLog = new Changelog();
    }

    /**
     * Returns the collected Changelog and replaces it with a new one, so a second get with no add
     * in between returns an empty Changelog.
     */
    final Changelog get() {
        Changelog ret = changeLog;
        reset();
        return ret;
    }

    /**
     * Every value passed to addChangeLogString must be non-null, because stringEquals calls
     * replaceAll on both strings; this is why null dates, hours and parent issues are mapped to ""
     * first.
     */
    final ChangelogBuilder add(Issue oldIssue, Issue newIssue) {
        addChangeLogString(changeLog, "summary", oldIssue.getSummary(), newIssue.getSummary());
        addChangeLogString(changeLog, "description", oldIssue.getDescription(), newIssue.getDescription());

        // Lists are compared by their joined names, so the same names in a different order count
        // as a change.
        String oldLog = toString(oldIssue.getComponents());
        String newLog = toString(newIssue.getComponents());
        addChangeLogString(changeLog, "component", oldLog, newLog);

        oldLog = toString(oldIssue.getVersions());
        newLog = toString(newIssue.getVersions());
        addChangeLogString(changeLog, "version", oldLog, newLog);

        oldLog = toString(oldIssue.getFixedVersions());
        newLog = toString(newIssue.getFixedVersions());
        addChangeLogString(changeLog, "milestone", oldLog, newLog);

        // status is only compared when the old issue has a status id
        if (oldIssue.getStatusId() != null) {
            // Status, assigner and issue type are compared by id, so a renamed entity with the
            // same id produces no entry.
            addChangeLog(changeLog, "status", oldIssue.getStatus(), newIssue.getStatus());
        }
        addChangeLog(changeLog, "assigner", oldIssue.getAssigner(), newIssue.getAssigner());
        addChangeLog(changeLog, "issueType", oldIssue.getIssueType(), newIssue.getIssueType());

        addChangeLogString(changeLog, "startDate", toString(oldIssue.getStartDate()), toString(newIssue.getStartDate()));
        addChangeLogString(changeLog, "limitDate", toString(oldIssue.getLimitDate()), toString(newIssue.getLimitDate()));

        addChangeLogString(changeLog, "priority", oldIssue.getPriorityLabel(), newIssue.getPriorityLabel());
        addChangeLogString(changeLog, "resolution", oldIssue.getResolutionLabel(), newIssue.getResolutionLabel());

        addChangeLogString(
            changeLog, "estimatedHours", toString(oldIssue.getEstimatedHours()),
            toString(newIssue.getEstimatedHours()));
        addChangeLogString(
            changeLog, "actualHours", toString(oldIssue.getActualHours()), toString(newIssue.getActualHours()));

        Issue oldParentIssue = oldIssue.getParentIssue();
        Issue newParentIssue = newIssue.getParentIssue();
        // The parent is compared by issue key, and an issue without a parent is treated as "".
        addChangeLogString(changeLog, "parentIssue", oldParentIssue == null ? "" : oldParentIssue.getKey(),
            newParentIssue == null ? "" : newParentIssue.getKey());

        // Every attachment on newIssue is recorded as added, with a null original value, without
        // being checked against oldIssue's attachments.
        for (Attachment attachment : newIssue.getAttachments()) {
            ChangelogProperty prop = new ChangelogProperty();
            prop.setField("attachment");
            prop.setOriginalValue(null);
            prop.setNewValue(attachment.getName());
            AttachmentInfo attachmentInfo = new AttachmentInfo();
            attachmentInfo.setAttachmentId(attachment.getId());
            attachmentInfo.setAttachmentName(attachment.getName());
            prop.setAttachmentInfo(attachmentInfo);
            changeLog.addProperty(prop);
        }
        return this;
    }

    final ChangelogBuilder add(
        List<AttributeValue> oldValues, List<AttributeValue> newValues, Map<Integer, AttributeDef> attributeMap) {
        // Both value lists are turned into maps keyed by attribute id; a definition with no value
        // on one side compares as "".
        ViewValueConverter converter = new ViewValueConverter(attributeMap, true);
        Map<Integer, ViewValue> oldMap = convertToMap(oldValues, converter);
        Map<Integer, ViewValue> newMap = convertToMap(newValues, converter);
        List<AttributeDef> values = new ArrayList<AttributeDef>(attributeMap.values());
        // Sorting by AttributeDef's own ordering fixes the order in which attribute changes are
        // added; only definitions in attributeMap are compared.
        Collections.sort(values);
        for (AttributeDef def : values) {
            Integer id = def.getId();
            String oldValue = oldMap.get(id) == null ? "" : oldMap.get(id).get();
            String newValue = newMap.get(id) == null ? "" : newMap.get(id).get();
            addChangeLogString(changeLog, def, oldValue, newValue);
        }
        return this;
    }

    final ChangelogBuilder add(CommitInfo commitInfo) {
        // A null or invalid CommitInfo throws before anything is added to the changelog.
        if (commitInfo == null || !commitInfo.isValid()) {
            throw new IllegalArgumentException("CommitInfo is null or invalid");
        }

        // The commit entry has no original or new value; its details travel in the attached
        // CommitInfo.
        ChangelogProperty property = newProperty("commit", null, null);
        property.setCommitInfo(commitInfo);
        changeLog.addProperty(property);
        return this;
    }

    final ChangelogBuilder add(NotificationInfo notificationInfo) {
        if (notificationInfo == null) {
            throw new IllegalArgumentException("NotificationInfo is null or invalid");
        }

        ChangelogProperty property = newProperty("notification", null, null);
        property.setNotificationInfo(notificationInfo);
        changeLog.addProperty(property);
        return this;
    }

    /**
     * The converter acts as a visitor: each value's accept call is given the map to fill, and the
     * map is sized to the list.
     */
    private Map<Integer, ViewValue> convertToMap(List<AttributeValue> values, ViewValueConverter visitor) {
        Map<Integer, ViewValue> ret = new HashMap<Integer, ViewValue>(values.size());
        for (AttributeValue value : values) {
            value.accept(visitor, ret);
        }
        return ret;
    }

    private static final <T extends Identity & Namable> void addChangeLog(
        Changelog changeLog, String propName, T oldValue, T newValue) {
        // Both null means no entry. If only one side is null, an entry is added with null for the
        // missing name. For example, old id 1 "Open" and new id 2 "Closed" gives "Open" to
        // "Closed", while old and new both id 1 give nothing.
        if (oldValue == null && newValue == null) {
            return;
        } else if ((oldValue == null && newValue != null) || (oldValue != null && newValue == null)
            || !Objects.equals(oldValue.getId(), newValue.getId())) {
            ChangelogProperty property = new ChangelogProperty();
            property.setField(propName);
            property.setOriginalValue(oldValue != null ? oldValue.getName() : null);
            property.setNewValue(newValue != null ? newValue.getName() : null);
            changeLog.addProperty(property);
        }
    }

    private static final void addChangeLogString(
        Changelog changeLog, final String propName, final String oldValue, final String newValue) {
        if (!stringEquals(oldValue, newValue)) {
            ChangelogProperty property = newProperty(propName, oldValue, newValue);
            changeLog.addProperty(property);
        }
    }

    private static final void addChangeLogString(
        Changelog changeLog, AttributeDef def, final String oldValue, final String newValue) {
        if (!stringEquals(oldValue, newValue)) {
            // The attribute's label becomes the field name, and the id and type id are kept in an
            // AttributeProperty so the entry can be tied back to its definition.
            ChangelogProperty property = newProperty(def.getLabel(), oldValue, newValue);
            AttributeProperty attribute = new AttributeProperty();
            attribute.setId(def.getId());
            attribute.setAttributeTypeId(def.getAttributeTypeId());
            property.setAttribute(attribute);
            changeLog.addProperty(property);
        }
    }

    private static ChangelogProperty newProperty(final String field, final String originalValue, final String newValue) {
        ChangelogProperty ret = new ChangelogProperty();
        ret.setField(field);
        ret.setOriginalValue(originalValue);
        ret.setNewValue(newValue);
        return ret;
    }

    private static final String toString(final List<? extends Namable> list) {
        String ret = "";
        for (Namable obj : list) {
            // Each name is prefixed with ", ", and substring(1) removes only the first comma. So
            // [A, B] becomes " A, B" with a leading space, and an empty list gives "".
            ret += ", " + obj.getName();
        }
        return ret.length() != 0 ? ret.substring(1) : ret;
    }

    private static final String toString(final Date date) {
        // A null date gives "", otherwise a day-only string, so differences in time of day are not
        // recorded.
        return date == null ? "" : DateFormatUtils.format(date, "yyyy-MM-dd");
    }

    private static final String toString(final Float n) {
        // The "#.##" pattern keeps at most two decimals; for example 1.5 gives "1.5" and 2.0 gives
        // "2", and null gives "".
        return n == null ? "" : numberTool.format("#.##", n);
    }

    static final boolean stringEquals(String s1, String s2) {
        // CRLF, lone CR and lone LF all become CRLF before the comparison, so "a\nb" equals
        // "a\r\nb"; \r\n is matched first so a CRLF is not turned into two line breaks.
        String _s1 = s1.replaceAll("\r\n|\r|\n", "\r\n");
        String _s2 = s2.replaceAll("\r\n|\r|\n", "\r\n");
        return ObjectUtils.equals(_s1, _s2);
    }
}
