/*
 * Captures snapshots of an issue being created, an issue being updated and an issue search, and
 * parks each one in the session for a later request to read. Each store method builds one tracking
 * model, using the caller's TrackingConverter for the derived attribute and condition lists, and
 * hands it to storeValueToSession under a fixed key. That key must match a value in
 * Mixpanel.TRACKING_TYPE_ATTRIBUTE_MAP. Implementing actions supply notifier and custom-field data
 * through the overridable getNotifiedUserIds and getAttributeValues hooks, which default to
 * nothing. The nested models turn the snapshots into JSON property sets via toJson.
 */
package jp.co.cyrera.backlog.webwork.tracking;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

import jp.co.cyrera.backlog.dto.DateRange;
import jp.co.cyrera.backlog.dto.FindIssueCondition;
import jp.co.cyrera.backlog.dto.attribute.AttributeValue;
import jp.co.cyrera.backlog.entity.Attachment;
import jp.co.cyrera.backlog.entity.Issue;
import jp.co.cyrera.backlog.util.json.TrackingConverter;
import jp.co.cyrera.backlog.util.json.builder.Json;
import jp.co.cyrera.backlog.util.json.builder.JsonArray;
import jp.co.cyrera.backlog.util.json.builder.JsonBuilder;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Mixed into action classes. The default methods read the action only through the passed
 * TrackingActionMixin and the two hooks at the bottom, so an implementor must override those hooks
 * to report real notifier and custom-field data.
 */
public interface IssueActionMixin extends TrackingConstants {

    /**
     * Records a newly created issue: the attributes the converter reports as filled, the
     * attachment count, whether any custom field has a value, whether a parent issue is set, and
     * whether anyone was notified. A null attachment list is counted as zero attachments.
     */
    default void storeAddedIssueToSession(
            TrackingActionMixin actionMixin, Issue issue
    ) {

        TrackingConverter trackingConverter = actionMixin.getTrackingConverter();
        List<String> attributes = trackingConverter.getFilledAttributes(issue);
        List<Attachment> attachments = issue.getAttachments();
        // Evaluates to false without consulting the attribute values when the space licence lacks
        // the attribute feature; see hasCustomFields.
        boolean hasCustomFields = hasCustomFields(actionMixin);

        AddedIssueTracking tracking = new AddedIssueTracking();
        tracking.setAttributes(attributes);
        tracking.setNumOfAttachments(attachments == null ? 0 : attachments.size());
        tracking.setHasCustomFields(hasCustomFields);
        tracking.setHasParentIssue(issue.getParentIssueId() != null);
        // notified() is true only when the implementing action returns a non-empty notified-user
        // array, so an action that keeps the default hook always records false here.
        tracking.setUseNotify(this.notified());

        // getTracking reads and removes the value under this same key for trackingType addedIssue,
        // so renaming it on one side breaks the lookup.
        actionMixin.storeValueToSession("AddedIssueTracking", tracking);
    }

    /**
     * Records an issue update. The attribute list comes from comparing oldIssue with issue, so the
     * caller must pass the state before the change and the state after it. No custom-field or
     * parent flag is stored, because UpdatedIssueTracking has only the base fields.
     */
    default void storeUpdatedIssueToSession(
            TrackingActionMixin actionMixin, Issue oldIssue, Issue issue
    ) {

        TrackingConverter trackingConverter = actionMixin.getTrackingConverter();
        List<String> attributes = trackingConverter.getUpdatedAttributes(oldIssue, issue);
        List<Attachment> attachments = issue.getAttachments();

        UpdatedIssueTracking tracking = new UpdatedIssueTracking();
        tracking.setAttributes(attributes);
        tracking.setNumOfAttachments(attachments == null ? 0 : attachments.size());
        tracking.setUseNotify(this.notified());

        // Read back by getTracking for trackingType updatedIssue.
        actionMixin.storeValueToSession("UpdatedIssueTracking", tracking);
    }

    /**
     * True when a range exists and at least one bound is set; as an interface field it is
     * implicitly public static final. For example, begin set with end null counts as set, while a
     * null range or one with both bounds null does not.
     */
    Predicate<DateRange> DATE_RANGE_VALIDATOR = dateRange -> dateRange != null &&
            (dateRange.getBegin() != null || dateRange.getEnd() != null);

    /**
     * Summarises a search condition without keeping its ids. Each id filter is reduced to a
     * SearchType, the status, priority, resolution, file and subtask filters become
     * converter-built string lists, each date filter becomes a flag for whether either bound was
     * given, and the keyword is copied as entered.
     */
    default void storeFoundIssueToSession(
            TrackingActionMixin actionMixin, FindIssueCondition condition
    ) {

        TrackingConverter trackingConverter = actionMixin.getTrackingConverter();

        FoundIssueTracking tracking = new FoundIssueTracking();
        // Category is derived from the component filter. Below, milestone comes from the
        // fixed-version filter, version from getVersionId, and assignee from getAssignerId.
        tracking.setCategorySearchType(SearchType.get(condition.getComponentId()));
        tracking.setVersionSearchType(SearchType.get(condition.getVersionId()));
        tracking.setMilestoneSearchType(SearchType.get(condition.getFixedVersionId()));
        tracking.setIssueTypeSearchType(SearchType.get(condition.getIssueTypeId()));
        tracking.setAssigneeSearchType(SearchType.get(condition.getAssignerId()));
        tracking.setStatusConditions(trackingConverter.getStatusConditions(condition));
        tracking.setPriorityConditions(trackingConverter.getPriorityConditions(condition));
        tracking.setResolutionConditions(trackingConverter.getResolutionConditions(condition));
        tracking.setFileConditions(trackingConverter.getFileConditions(condition));
        tracking.setSubtaskConditions(trackingConverter.getSubtaskConditions(condition));
        tracking.setKeyword(condition.getQuery());
        tracking.setCreatedSet(DATE_RANGE_VALIDATOR.test(condition.getCreatedRange()));
        tracking.setUpdatedSet(DATE_RANGE_VALIDATOR.test(condition.getUpdatedRange()));
        tracking.setStartDateSet(DATE_RANGE_VALIDATOR.test(condition.getStartDateRange()));
        // The due-date flag is taken from the limit-date range.
        tracking.setDueDateSet(DATE_RANGE_VALIDATOR.test(condition.getLimitDateRange()));

        // Read back by getTracking for trackingType foundIssue.
        actionMixin.storeValueToSession("FoundIssueTracking", tracking);
    }

    /**
     * Extends the shared attribute list, notification flag and attachment count with two flags
     * that only the creation path sets.
     */
    class AddedIssueTracking extends IssueTrackingModel implements Serializable {

        /**
         * A fixed UID keeps serialized instances readable across recompiles, as long as the fields
         * stay compatible.
         */
        private static final long serialVersionUID = -7575406025981048360L;

        private boolean hasCustomFields;
        private boolean hasParentIssue;

        public boolean isHasParentIssue() {
            return hasParentIssue;
        }

        public void setHasParentIssue(boolean hasParentIssue) {
            this.hasParentIssue = hasParentIssue;
        }

        public boolean isHasCustomFields() {
            return hasCustomFields;
        }

        public void setHasCustomFields(boolean hasCustomFields) {
            this.hasCustomFields = hasCustomFields;
        }

        /**
         * Starts from the base model's three properties (Attributes, Use Notification, Number of
         * Attachments) and appends the two flags, giving five properties in that order.
         */
        @Override
        public Json toJson() {
            Json json = super.toJson();
            json.add(
                    JsonBuilder.property("Has Custom Fields", isHasCustomFields())
            );
            json.add(
                    JsonBuilder.property("Has Parent Issue", isHasParentIssue())
            );
            return json;
        }
    }

    /**
     * Carries only the base model's fields, so its JSON has exactly the three base properties.
     */
    class UpdatedIssueTracking extends IssueTrackingModel implements Serializable {

        private static final long serialVersionUID = -5409588940421497413L;
    }

    /**
     * Classifies an id filter by its first entry only; getName supplies the label written into the
     * JSON.
     */
    enum SearchType {
        ALL("All"),
        ANY("Any"),
        NOT_SET("Not Set");

        String name;

        SearchType(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        /**
         * A null or empty array means no filter and gives ALL. Otherwise only the first element
         * decides: NOT_SET if it equals FindIssueCondition.UNSET_ID, else ANY. For example,
         * {UNSET_ID, 5} yields NOT_SET and {5, UNSET_ID} yields ANY, so later elements are
         * ignored.
         */
        public static SearchType get(Integer[] searchIds) {
            if (ArrayUtils.isEmpty(searchIds)) {
                return ALL;
            } else {
                Integer firstValue = searchIds[0];

                // Compares int values rather than Integer references, so equal ids outside the
                // small Integer cache still match.
                if (firstValue.intValue() == FindIssueCondition.UNSET_ID.intValue()) {
                    return NOT_SET;
                } else {
                    return ANY;
                }
            }
        }
    }

    /**
     * 課題検索の条件
     */
    class FoundIssueTracking extends TrackingModel implements Serializable {

        private static final long serialVersionUID = -7502771214966155696L;

        /**
         * The five id-filter fields start as ALL, so a model built without their setters still
         * reports All. toJson calls getName on each of them, so they must not be set to null.
         */
        private SearchType categorySearchType = SearchType.ALL;
        private SearchType milestoneSearchType = SearchType.ALL;
        private SearchType versionSearchType = SearchType.ALL;
        private SearchType issueTypeSearchType = SearchType.ALL;
        private SearchType assigneeSearchType = SearchType.ALL;
        private List<String> statusConditions;
        private List<String> priorityConditions;
        private List<String> resolutionConditions;
        private List<String> fileConditions;
        private List<String> subtaskConditions;
        private String keyword;
        private boolean createdSet;
        private boolean updatedSet;
        private boolean startDateSet;
        private boolean dueDateSet;

        public SearchType getAssigneeSearchType() {
            return assigneeSearchType;
        }

        public void setAssigneeSearchType(SearchType assigneeSearchType) {
            this.assigneeSearchType = assigneeSearchType;
        }

        public SearchType getIssueTypeSearchType() {
            return issueTypeSearchType;
        }

        public void setIssueTypeSearchType(SearchType issueTypeSearchType) {
            this.issueTypeSearchType = issueTypeSearchType;
        }

        public SearchType getVersionSearchType() {
            return versionSearchType;
        }

        public void setVersionSearchType(SearchType versionSearchType) {
            this.versionSearchType = versionSearchType;
        }

        public SearchType getMilestoneSearchType() {
            return milestoneSearchType;
        }

        public void setMilestoneSearchType(SearchType milestoneSearchType) {
            this.milestoneSearchType = milestoneSearchType;
        }

        public SearchType getCategorySearchType() {
            return categorySearchType;
        }

        public void setCategorySearchType(SearchType categorySearchType) {
            this.categorySearchType = categorySearchType;
        }

        public List<String> getStatusConditions() {
            return statusConditions;
        }

        public void setStatusConditions(List<String> statusConditions) {
            this.statusConditions = statusConditions;
        }

        public List<String> getPriorityConditions() {
            return priorityConditions;
        }

        public void setPriorityConditions(List<String> priorityConditions) {
            this.priorityConditions = priorityConditions;
        }

        public List<String> getResolutionConditions() {
            return resolutionConditions;
        }

        public void setResolutionConditions(List<String> resolutionConditions) {
            this.resolutionConditions = resolutionConditions;
        }

        public List<String> getFileConditions() {
            return fileConditions;
        }

        public void setFileConditions(List<String> fileConditions) {
            this.fileConditions = fileConditions;
        }

        public List<String> getSubtaskConditions() {
            return subtaskConditions;
        }

        public void setSubtaskConditions(List<String> subtaskConditions) {
            this.subtaskConditions = subtaskConditions;
        }

        public String getKeyword() {
            return keyword;
        }

        public void setKeyword(String keyword) {
            this.keyword = keyword;
        }

        public boolean isCreatedSet() {
            return createdSet;
        }

        public void setCreatedSet(boolean createdSet) {
            this.createdSet = createdSet;
        }

        public boolean isUpdatedSet() {
            return updatedSet;
        }

        public void setUpdatedSet(boolean updatedSet) {
            this.updatedSet = updatedSet;
        }

        public boolean isStartDateSet() {
            return startDateSet;
        }

        public void setStartDateSet(boolean startDateSet) {
            this.startDateSet = startDateSet;
        }

        public boolean isDueDateSet() {
            return dueDateSet;
        }

        public void setDueDateSet(boolean dueDateSet) {
            this.dueDateSet = dueDateSet;
        }

        /**
         * Builds fifteen properties in a fixed order: the five search types by label, the five
         * condition lists as JSON arrays, the keyword, and the four date flags.
         */
        @Override
        public Json toJson() {

            JsonArray<String> statusConditionsJson = toJsonArray(getStatusConditions());
            JsonArray<String> priorityConditionsJson = toJsonArray(getPriorityConditions());
            JsonArray<String> resolutionConditionsJson = toJsonArray(getResolutionConditions());
            JsonArray<String> fileConditionsJson = toJsonArray(getFileConditions());
            JsonArray<String> subtaskConditionsJson = toJsonArray(getSubtaskConditions());

            return JsonBuilder.json(
                    JsonBuilder.property("Category", getCategorySearchType().getName()),
                    JsonBuilder.property("Milestone", getMilestoneSearchType().getName()),
                    JsonBuilder.property("Version", getVersionSearchType().getName()),
                    JsonBuilder.property("Issue Type", getIssueTypeSearchType().getName()),
                    JsonBuilder.property("Assignee", getAssigneeSearchType().getName()),
                    JsonBuilder.property("Status", statusConditionsJson),
                    JsonBuilder.property("Priority", priorityConditionsJson),
                    JsonBuilder.property("Resolution", resolutionConditionsJson),
                    JsonBuilder.property("File", fileConditionsJson),
                    JsonBuilder.property("Subtasking", subtaskConditionsJson),
                    JsonBuilder.property("Keyword", getKeyword()),
                    JsonBuilder.property("Created Set", isCreatedSet()),
                    JsonBuilder.property("Updated Set", isUpdatedSet()),
                    JsonBuilder.property("Start Date Set", isStartDateSet()),
                    JsonBuilder.property("Due Date Set", isDueDateSet())
            );
        }
    }

    /**
     * Uses ArrayUtils.isNotEmpty, so both the default null from getNotifiedUserIds and an empty
     * array give false.
     */
    default boolean notified() {
        return ArrayUtils.isNotEmpty(getNotifiedUserIds());
    }

    /**
     * Short-circuits to false when the current space's licence reports isAttribute false, so
     * getAttributeValues is not consulted then. Otherwise it is true if any value is non-empty.
     * With the default empty list the result is false either way.
     */
    default boolean hasCustomFields(TrackingActionMixin actionMixin) {
        boolean attribute = actionMixin.getCurrentSpace().getLicence().isAttribute();
        return attribute ?
                getAttributeValues().stream().anyMatch(v -> !v.isValueEmpty()) :
                false;
    }

    /**
     * Hook for implementing actions; the default null makes notified() false.
     */
    default Integer[] getNotifiedUserIds() { return null; }
    /**
     * Hook for implementing actions; the default immutable empty list makes hasCustomFields false.
     */
    default List<AttributeValue> getAttributeValues() {
        return Collections.emptyList();
    }
}
