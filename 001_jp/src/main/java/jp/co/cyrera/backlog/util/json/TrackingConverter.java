/*
 * Builds tracking payloads and change-label lists for an analytics client. The Json-returning
 * methods assemble "$"-prefixed user profile properties, space super-properties and space usage
 * statistics. The list-returning methods run static tables of predicates over one entity or an
 * old/new pair and return, in table order, the labels whose predicate holds. Search-condition
 * methods turn filter id arrays into readable labels, with "All" for an empty filter. The only
 * instance state is the LocaleContext, which supplies the language key and the GMT conversion for
 * dates.
 */
package jp.co.cyrera.backlog.util.json;

import static jp.co.cyrera.backlog.util.json.builder.JsonBuilder.json;
import static jp.co.cyrera.backlog.util.json.builder.JsonBuilder.property;

import com.google.common.collect.ImmutableMap;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiPredicate;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import jp.co.cyrera.backlog.dto.FindIssueCondition;
import jp.co.cyrera.backlog.dto.gantt.ViewProjectGanttCondition;
import jp.co.cyrera.backlog.entity.Issue;
import jp.co.cyrera.backlog.entity.Licence;
import jp.co.cyrera.backlog.entity.ServiceType;
import jp.co.cyrera.backlog.entity.Space;
import jp.co.cyrera.backlog.entity.Subversion;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.entity.UserProfile;
import jp.co.cyrera.backlog.entity.UserSetting;
import jp.co.cyrera.backlog.multilang.LocaleContext;
import jp.co.cyrera.backlog.service.tracking.SpaceStats;
import jp.co.cyrera.backlog.support.tracking.MixpanelContext;
import jp.co.cyrera.backlog.util.json.builder.Json;
import jp.co.cyrera.backlog.webwork.tracking.TrackingConstants;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The predicate tables are static ImmutableMaps shared by every instance, so each instance carries
 * only its LocaleContext.
 */
public class TrackingConverter implements TrackingConstants {

    private static Log LOGGER = LogFactory.getLog(TrackingConverter.class);

    /**
     * ImmutableMap keeps insertion order, so the returned labels follow the order of these
     * entries; lambdas compare by identity, so every entry is a distinct key. An issue with only
     * an assignee and a due date yields ["Assignee", "Due Date"].
     */
    private static final Map<Predicate<Issue>, String> ISSUE_FILLED_PREDICATES = ImmutableMap.<Predicate<Issue>, String>builder()
            .put((issue) -> issue.getComponentId() != null, "Category")
            .put((issue) -> issue.getAffectedVersionId() != null, "Version")
            .put((issue) -> issue.getFixedVersionId() != null, "Milestone")
            .put((issue) -> issue.getAssignerId() != null, "Assignee")
            .put((issue) -> issue.getEstimatedHours() != null, "Estimated Hours")
            .put((issue) -> issue.getActualHours() != null, "Actual Hours")
            .put((issue) -> issue.getStartDate() != null, "Start Date")
            .put((issue) -> issue.getLimitDate() != null, "Due Date")
            .build();

    /**
     * ArrayUtils.isEquals treats two nulls as equal and compares arrays element by element, so
     * equal component, version or milestone id arrays held in different array objects count as
     * unchanged. Start and due dates go through isSameDay, so a change only in time of day is not
     * reported.
     */
    private static final Map<BiPredicate<Issue, Issue>, String> ISSUE_UPDATED_PREDICATES = ImmutableMap.<BiPredicate<Issue, Issue>, String>builder()
            .put((o, n) -> !ArrayUtils.isEquals(o.getStatusId(), n.getStatusId()), "Status")
            .put((o, n) -> !ArrayUtils.isEquals(o.getPriority(), n.getPriority()), "Priority")
            .put((o, n) -> !ArrayUtils.isEquals(o.getIssueTypeId(), n.getIssueTypeId()), "Issue Type")
            .put((o, n) -> !ArrayUtils.isEquals(o.getComponentIds(), n.getComponentIds()), "Category")
            .put((o, n) -> !ArrayUtils.isEquals(o.getAffectedVersionIds(), n.getAffectedVersionIds()), "Version")
            .put((o, n) -> !ArrayUtils.isEquals(o.getFixedVersionIds(), n.getFixedVersionIds()), "Milestone")
            .put((o, n) -> !ArrayUtils.isEquals(o.getAssignerId(), n.getAssignerId()), "Assignee")
            .put((o, n) -> !ArrayUtils.isEquals(o.getEstimatedHours(), n.getEstimatedHours()), "Estimated Hours")
            .put((o, n) -> !ArrayUtils.isEquals(o.getActualHours(), n.getActualHours()), "Actual Hours")
            .put((o, n) -> !isSameDay(o.getStartDate(), n.getStartDate()), "Start Date")
            .put((o, n) -> !isSameDay(o.getLimitDate(), n.getLimitDate()), "Due Date")
            .put((o, n) -> !ArrayUtils.isEquals(o.getResolutionId(), n.getResolutionId()), "Resolution")
            .build();

    /**
     * The null checks come first because DateUtils.isSameDay throws IllegalArgumentException on a
     * null date. Two nulls or one shared reference count as the same day, and exactly one null
     * counts as a change; otherwise era, year and day of year are compared in the default time
     * zone, so 09:00 and 22:00 on one date match.
     */
    private static final boolean isSameDay(Date o, Date n) {
        if(o == n) return true;
        if(o == null || n == null) return false;
        return DateUtils.isSameDay(o, n);
    }

    /**
     * The boolean getters are boxed before ArrayUtils.isEquals compares them, so a logo or
     * account-permission flag flip from true to false is reported.
     */
    private static final Map<BiPredicate<Space, Space>, String> SPACE_UPDATED_PREDICATES = ImmutableMap.<BiPredicate<Space, Space>, String>builder()
            .put((o, n) -> !ArrayUtils.isEquals(o.getName(), n.getName()), "Space Name")
            .put((o, n) -> !ArrayUtils.isEquals(o.isImg(), n.isImg()), "Space Logo")
            .put((o, n) -> !ArrayUtils.isEquals(o.getOwnerId(), n.getOwnerId()), "Space Owner")
            .put((o, n) -> !ArrayUtils.isEquals(o.getTextFormattingRule(), n.getTextFormattingRule()), "Formatting Rules")
            .put((o, n) -> !ArrayUtils.isEquals(o.isUseCyreraAccount(), n.isUseCyreraAccount()), "Permit Cyrera Account")
            .build();

    /**
     * StringUtils.startsWith tolerates a null icon and returns false for it, so a user without an
     * icon counts as not using the account icon.
     */
    private static final boolean isUseCyreraAccount(User user) {
        return StringUtils.startsWith(user.getIcon(), "CyreraAccountIcon.action");
    }

    /**
     * "Icon" and "Use Cyrera Account information" can both be reported for one edit when the icon
     * switches to or from the CyreraAccountIcon.action prefix.
     */
    private static final Map<BiPredicate<User, User>, String> USER_UPDATE_PREDICATES = ImmutableMap.<BiPredicate<User, User>, String>builder()
            .put((o, n) -> !ArrayUtils.isEquals(o.getName(), n.getName()), "Nickname")
            .put((o, n) -> !ArrayUtils.isEquals(o.getMailAddress(), n.getMailAddress()), "Email Address")
            .put((o, n) -> !ArrayUtils.isEquals(o.getIcon(), n.getIcon()), "Icon")
            .put((o, n) -> !ArrayUtils.isEquals(isUseCyreraAccount(o), isUseCyreraAccount(n)), "Use Cyrera Account information")
            .build();

    /**
     * Evaluated against each user's UserSetting by getUserUpdatedAttributes, so both users are
     * expected to carry one.
     */
    private static final Map<BiPredicate<UserSetting, UserSetting>, String> USER_SETTING_UPDATE_PREDICATES = ImmutableMap.<BiPredicate<UserSetting, UserSetting>, String>builder()
            .put((o, n) -> !ArrayUtils.isEquals(o.isUseCollapseComment(), n.isUseCollapseComment()), "Collapse Comment Automatically")
            .put((o, n) -> !ArrayUtils.isEquals(o.isUseShortcutKey(), n.isUseShortcutKey()), "Enable Shortcutkey")
            .build();

    /**
     * Used by getUserUpdatedProfiles, where an absent profile is replaced by a freshly constructed
     * UserProfile before these comparisons run.
     */
    private static final Map<BiPredicate<UserProfile, UserProfile>, String> PROFILE_UPDATED_PREDICATES = ImmutableMap.<BiPredicate<UserProfile, UserProfile>, String>builder()
            .put((o, n) -> !ArrayUtils.isEquals(o.getSex(), n.getSex()), "Sex")
            .put((o, n) -> !ArrayUtils.isEquals(o.getLocation(), n.getLocation()), "Location")
            .put((o, n) -> !ArrayUtils.isEquals(o.getBiography(), n.getBiography()), "Biography")
            .put((o, n) -> !ArrayUtils.isEquals(o.getUrls(), n.getUrls()), "URL")
            .build();

    // Repository type changes are reported by the new type: 1, 2 or 3
    private static final Map<BiPredicate<Subversion, Subversion>, String> SUBVERSION_SETTING_UPDATED_PREDICATES = ImmutableMap.<BiPredicate<Subversion, Subversion>, String>builder()
            .put((o, n) -> !ArrayUtils.isEquals(o.getType(), n.getType()) && n.getType() == 1, "Disable")
            .put((o, n) -> !ArrayUtils.isEquals(o.getType(), n.getType()) && n.getType() == 2, "Internal Repository")
            .put((o, n) -> !ArrayUtils.isEquals(o.getType(), n.getType()) && n.getType() == 3, "External Repository")
            .put((o, n) -> !ArrayUtils.isEquals(o.isCommitIssueUpdate(), n.isCommitIssueUpdate()), "React On Issues")
            .build();

    /**
     * Supplies the language key for the user profile and the GMT conversion in toMixpanelDate.
     */
    private final LocaleContext localeContext;

    public TrackingConverter(LocaleContext localeContext) {
        this.localeContext = localeContext;
    }

    /**
     * SpaceOwner is true only when the space's owner id equals the user's id; equals is called on
     * getOwnerId, so the space needs an owner id. $created is formatted by toMixpanelDate.
     */
    public Json convertUserProfile(Space space, User user, SpaceStats spaceStats) {
        Json json = json(
                property("$name", user.getName()),
                property("$email", user.getMailAddress()),
                property("$created", toMixpanelDate(user.getCreated())),
                property("Role", TrackingLabelProvider.getRoleTypeLabel(user.getRoleType())),
                property("Language", localeContext.getLangKey()),
                property("SpaceKey", space.getKey()),
                property("SpaceOwner", space.getOwnerId().equals(user.getId())),
                property("MailNotification", user.getMail().getMail()),
                property("Environment", MixpanelContext.getEnvironment())
        );
        // Without stats only the nine base properties are sent; with stats the eight usage
        // properties are appended to the same Json object.
        if (spaceStats != null)
            return addSpaceStatsProperties(json, spaceStats);
        else
            return json;
    }

    /**
     * Paid is derived rather than read: a trial licence gives Trial true and Paid false, a
     * non-trial free licence gives both false, and only a non-trial non-free licence gives Paid
     * true. Number Of Spaces is the size of loginSpaceKeys.
     */
    public Json convertSpaceSuperProperties(Space space, List<String> loginSpaceKeys, boolean isNewUI) {
        Licence licence = space.getLicence();
        Json json = json(
                property("Plan Type", TrackingLabelProvider.getLicenceTypeLabel(licence.getLicenceTypeId())),
                property("Trial", licence.hasTrial()),
                property("Paid", !licence.hasTrial() && !licence.isFreeLicence()),
                property("Old UI", !isNewUI),
                property("Number Of Spaces", loginSpaceKeys.size())
        );
        ServiceType serviceType = space.getServiceType();
        // The Service Type key is left out entirely, rather than sent empty, when the space has no
        // service type or its name is null or empty.
        if (serviceType != null && StringUtils.isNotEmpty(serviceType.getName())) {
            json.add(property("Service Type", serviceType.getName()));
        }
        return json;
    }

    /**
     * Starts from an empty Json, so the result holds only the eight usage properties.
     */
    public Json convertSpaceStats(SpaceStats spaceStats) {
        return addSpaceStatsProperties(json(), spaceStats);
    }

    /**
     * Mutates and returns the Json passed in; the custom field count is read from
     * getNumberOfAttributes.
     */
    private Json addSpaceStatsProperties(Json json, SpaceStats spaceStats) {
        json.add(property("Number of Projects", spaceStats.getNumberOfProjects()));
        json.add(property("Number of Users", spaceStats.getNumberOfUsers()));
        json.add(property("Number of Issues", spaceStats.getNumberOfIssues()));
        json.add(property("Number of Custom Fields", spaceStats.getNumberOfAttributes()));
        json.add(property("Total Disk Usage", spaceStats.getTotalUsage()));
        json.add(property("Disk Usage - Subversion", spaceStats.getSubversionUsage()));
        json.add(property("Disk Usage - Git", spaceStats.getGitUsage()));
        json.add(property("Disk Usage - File", spaceStats.getFileUsage()));
        return json;
    }

    /**
     * Tests one issue against each null check and keeps the labels of the fields that are set, in
     * table order.
     */
    public List<String> getFilledAttributes(Issue issue) {
        return ISSUE_FILLED_PREDICATES.entrySet().stream()
                .filter(e -> e.getKey().test(issue))
                .map(e -> e.getValue())
                .collect(Collectors.toList());
    }

    /**
     * Both issues must be non-null; each label appears at most once because each appears once in
     * the table.
     */
    public List<String> getUpdatedAttributes(Issue oldIssue, Issue newIssue) {
        return ISSUE_UPDATED_PREDICATES.entrySet().stream()
                .filter(e -> e.getKey().test(oldIssue, newIssue))
                .map(e -> e.getValue())
                .collect(Collectors.toList());
    }

    /**
     * A change of owner or formatting rule is reported even when the name and logo stay the same.
     */
    public List<String> getSpaceUpdatedAttributes(Space oldSpace, Space newSpace) {
        return SPACE_UPDATED_PREDICATES.entrySet().stream()
                .filter(e -> e.getKey().test(oldSpace, newSpace))
                .map(e -> e.getValue())
                .collect(Collectors.toList());
    }

    /**
     * Entity attribute labels come before setting labels because Stream.concat preserves the order
     * of its two lazy streams, which are evaluated only when collected.
     */
    public List<String> getUserUpdatedAttributes(User oldUser, User newUser) {
        Stream<String> attributeStream = USER_UPDATE_PREDICATES.entrySet().stream()
                .filter(e -> e.getKey().test(oldUser, newUser))
                .map(e -> e.getValue());
        Stream<String> settingStream = USER_SETTING_UPDATE_PREDICATES.entrySet().stream()
                .filter(e -> e.getKey().test(oldUser.getUserSetting(), newUser.getUserSetting()))
                .map(e -> e.getValue());
        return Stream.concat(attributeStream, settingStream).collect(Collectors.toList());
    }

    /**
     * The single empty instance stands in for whichever side is absent; when both are absent it is
     * compared with itself, which ArrayUtils.isEquals treats as equal, so the result is an empty
     * list.
     */
    public List<String> getUserUpdatedProfiles(Optional<UserProfile> oldProfile, Optional<UserProfile> newProfile) {
        UserProfile empty = new UserProfile();
        return PROFILE_UPDATED_PREDICATES.entrySet().stream()
                .filter(e -> e.getKey().test(oldProfile.orElse(empty), newProfile.orElse(empty)))
                .map(e -> e.getValue())
                .collect(Collectors.toList());
    }

    /**
     * A type change yields a label only when the new type is 1, 2 or 3; with old type 1 and new
     * type 3 only the third entry matches, giving "External Repository", possibly followed by
     * "React On Issues".
     */
    public List<String> getUpdatedSubversionSettings(Optional<Subversion> oldSubversion, Optional<Subversion> newSubversion) {
        Subversion empty = new Subversion();
        return SUBVERSION_SETTING_UPDATED_PREDICATES.entrySet().stream()
                .filter(e -> e.getKey().test(oldSubversion.orElse(empty), newSubversion.orElse(empty)))
                .map(e -> e.getValue())
                .collect(Collectors.toList());
    }

    /**
     * Issue search and gantt conditions share the status label mapping below.
     */
    public List<String> getStatusConditions(FindIssueCondition condition) {
        return getStatusConditions(condition.getStatusId());
    }

    public List<String> getStatusConditions(ViewProjectGanttCondition condition) {
        return getStatusConditions(condition.getStatusId());
    }

    /**
     * A null or empty array means no status filter and becomes ["All"]; otherwise each id is
     * mapped to its label in array order, and duplicate ids give duplicate labels.
     */
    private List<String> getStatusConditions(Integer[] statusIds) {
        if (ArrayUtils.isEmpty(statusIds)) {
            return Arrays.asList("All");
        } else {
            return Arrays.stream(statusIds)
                    .map(s -> TrackingLabelProvider.getStatusLabel(s))
                    .collect(Collectors.toList());
        }
    }

    /**
     * Same rule as status: no priorities selected reports "All", otherwise one label per priority.
     */
    public List<String> getPriorityConditions(FindIssueCondition condition) {
        if (ArrayUtils.isEmpty(condition.getPriority())) {
            return Arrays.asList("All");
        } else {
            return Arrays.stream(condition.getPriority())
                    .map(p -> TrackingLabelProvider.getPriorityLabel(p))
                    .collect(Collectors.toList());
        }
    }

    /**
     * The id -1 is reported as "Not Set" instead of being looked up; it is compared through equals
     * on the boxed Integer.
     */
    public List<String> getResolutionConditions(FindIssueCondition condition) {
        if (ArrayUtils.isEmpty(condition.getResolutionId())) {
            return Arrays.asList("All");
        } else {
            return Arrays.stream(condition.getResolutionId())
                    .map(p -> p.equals(-1) ? "Not Set" : TrackingLabelProvider.getResolutionLabel(p))
                    .collect(Collectors.toList());
        }
    }

    /**
     * An empty file filter reports "All"; each selected value is otherwise mapped through
     * TrackingLabelProvider.getFileLabel.
     */
    public List<String> getFileConditions(FindIssueCondition condition) {
        if (ArrayUtils.isEmpty(condition.getFile())) {
            return Arrays.asList("All");
        } else {
            return Arrays.stream(condition.getFile())
                    .map(f -> TrackingLabelProvider.getFileLabel(f))
                    .collect(Collectors.toList());
        }
    }

    /**
     * An empty parent/child filter reports "All"; otherwise each selection becomes one label in
     * array order.
     */
    public List<String> getSubtaskConditions(FindIssueCondition condition) {
        if (ArrayUtils.isEmpty(condition.getParentChildIssue())) {
            return Arrays.asList("All");
        } else {
            return Arrays.stream(condition.getParentChildIssue())
                    .map(p -> TrackingLabelProvider.getParentChildIssueLabel(p))
                    .collect(Collectors.toList());
        }
    }

    /**
     * The date is first converted through localeContext.getGmtDate, and the pattern has no zone
     * suffix or milliseconds. A new SimpleDateFormat per call means no formatter instance is
     * shared between callers.
     */
    String toMixpanelDate(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(localeContext.getGmtDate(date));
    }


}
