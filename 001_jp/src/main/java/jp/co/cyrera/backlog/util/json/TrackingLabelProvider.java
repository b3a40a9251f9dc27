/*
 * Builds fixed lookup tables, once at class load, that map integer ids of licences, payments,
 * statuses, priorities, resolutions, file conditions, parent-child issue types and roles to
 * English labels read from a text provider. Most tables are filled through
 * readLabelByTextProvider, which turns an id into a message key and falls back to "Unknown" when
 * the key has no text; the role table uses direct getText calls instead. The public getters look
 * ids up in these read-only maps and return "Unknown" for ids not listed, and the licence and
 * payment getters add suffixes in some cases.
 */
package jp.co.cyrera.backlog.util.json;

import com.google.common.collect.ImmutableMap;
import com.opensymphony.xwork.TextProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import jp.co.cyrera.backlog.entity.Payment;
import jp.co.cyrera.backlog.entity.Role;
import jp.co.cyrera.backlog.util.TextProviderUtil;

public class TrackingLabelProvider {

    private static Map<Integer, String> LICENCE_MAP;

    private static Map<Integer, String> PAYMENT_MAP;

    private static Map<Integer, String> STATUS_MAP;

    private static Map<Integer, String> PRIORITY_MAP;

    private static Map<Integer, String> RESOLUTION_MAP;

    private static Map<Integer, String> FILE_MAP;

    private static Map<Integer, String> PARENT_CHILD_ISSUE_MAP;

    private static final String UNKNOWN_LABEL = "Unknown";

    /**
     * This must stay above both static blocks: static initializers run in source order, so moving
     * it below them would leave it null when readLabelByTextProvider and the role block call it.
     */
    private static final TextProvider TEXT_PROVIDER = TextProviderUtil.getTextProvider(Locale.ENGLISH);

    private static final Map<Integer, String> ROLE_MAP;

    static {
        // Collectors.toMap throws IllegalStateException on a repeated key, so each id may appear
        // only once across both lists, which together hold 35 ids.
        List<Integer> allLicences = new ArrayList<>();
        allLicences.addAll(Arrays.asList(1, 10, 11, 21, 31, 41, 51, 81, 100, 20, 30, 40, 50, 60, 70));
        allLicences.addAll(Arrays.asList(12, 13, 14, 15, 16, 22, 23, 24, 25, 26, 42, 43, 44, 45, 46, 52, 53, 54, 55, 56));

        // Each value is the text for a key such as lbl.licenceType.21, or Unknown when that key
        // has no text.
        Map<Integer, String> licences = allLicences.stream().collect(Collectors.toMap(i -> i, i -> readLabelByTextProvider("lbl.licenceType.%d", i, TrackingLabelProvider.UNKNOWN_LABEL)));

        LICENCE_MAP = Collections.unmodifiableMap(licences);

        Map<Integer, String> payments = Arrays.asList(1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11).stream()  // Payment ids 1 to 11.
                .collect(Collectors.toMap(i -> i, i -> readLabelByTextProvider("lbl.payment.%d", i, TrackingLabelProvider.UNKNOWN_LABEL)));  // Keys of payment are in textProvider.

        PAYMENT_MAP = Collections.unmodifiableMap(payments);

        Map<Integer, String> statuses = Arrays.asList(1, 2, 3, 4).stream()  // Four status ids.
                .collect(Collectors.toMap(i -> i, i -> readLabelByTextProvider("lbl.status.%d", i, TrackingLabelProvider.UNKNOWN_LABEL)));

        STATUS_MAP = Collections.unmodifiableMap(statuses);

        Map<Integer, String> priorities = Arrays.asList(2, 3, 4).stream()  // Three priority ids (2, 3, 4).
                .collect(Collectors.toMap(i -> i, i -> readLabelByTextProvider("lbl.priority.%d", i, TrackingLabelProvider.UNKNOWN_LABEL)));

        PRIORITY_MAP = Collections.unmodifiableMap(priorities);

        Map<Integer, String> resolutions = Arrays.asList(0, 1, 2, 3, 4).stream()  // Resolution ids 0 to 4.
                .collect(Collectors.toMap(i -> i, i -> readLabelByTextProvider("lbl.resolution.%d", i, TrackingLabelProvider.UNKNOWN_LABEL)));

        RESOLUTION_MAP = Collections.unmodifiableMap(resolutions);

        Map<Integer, String> files = Arrays.asList(1, 2).stream()  // Two file condition ids.
                .collect(Collectors.toMap(i -> i, i -> readLabelByTextProvider("lbl.file.%d", i, TrackingLabelProvider.UNKNOWN_LABEL)));

        FILE_MAP = Collections.unmodifiableMap(files);

        Map<Integer, String> parentChildIssues = Arrays.asList(4, 1).stream() // Two parent child issue type ids.
                .collect(Collectors.toMap(i -> i, i -> readLabelByTextProvider("lbl.parentChildIssue.%d", i, TrackingLabelProvider.UNKNOWN_LABEL)));

        PARENT_CHILD_ISSUE_MAP = Collections.unmodifiableMap(parentChildIssues);

    }

    /**
     * Formats the id into the key pattern, e.g. "lbl.status.%d" with 3 gives "lbl.status.3", and
     * returns that key's text, or unknownLabel when the provider has none.
     */
    static String readLabelByTextProvider(String keyFormat, Integer id, String unknownLabel){
        String key = String.format(keyFormat, id);
        return TEXT_PROVIDER.getText(key, unknownLabel);
    }

    static {
        // Guava's ImmutableMap builder fails on duplicate keys or null values, so the six Role
        // group constants must differ and each getText call must yield a non-null label.
        ROLE_MAP = ImmutableMap.<Integer, String> builder()
                .put(Role.GROUP_ADMIN, TEXT_PROVIDER.getText("lbl.admin.user"))
                .put(Role.GROUP_DEVELOPER, TEXT_PROVIDER.getText("lbl.developer.user"))
                .put(Role.GROUP_USER, TEXT_PROVIDER.getText("lbl.normal.user"))
                .put(Role.GROUP_VIEWER, TEXT_PROVIDER.getText("lbl.viewer.user"))
                .put(Role.GROUP_GUEST_REPORTER, TEXT_PROVIDER.getText("lbl.guestReporter.user"))
                .put(Role.GROUP_GUEST_VIEWER, TEXT_PROVIDER.getText("lbl.guestViewer.user"))
                .build();
    }

    /**
     * A role type outside the six mapped groups, including null, gets Unknown.
     */
    public static String getRoleTypeLabel(Integer roleType) {
        return ROLE_MAP.getOrDefault(roleType, UNKNOWN_LABEL);
    }

    /**
     * Labels are compared as text, not as ids, so any id whose label equals the label of id 21, 41
     * or 51 gets the matching suffix; the checks run in that order and the first match wins. An
     * unlisted id yields Unknown, which gains a suffix only if one of those three ids also
     * resolved to Unknown.
     */
    public static String getLicenceTypeLabel(Integer licenceTypeId) {
        String licenceTypeLabel = LICENCE_MAP.getOrDefault(licenceTypeId, UNKNOWN_LABEL);

        if (licenceTypeLabel.equals(LICENCE_MAP.getOrDefault(21, UNKNOWN_LABEL))) {
            return licenceTypeLabel + "(Basic before 2017)";
        }
        if (licenceTypeLabel.equals(LICENCE_MAP.getOrDefault(41, UNKNOWN_LABEL))) {
            return licenceTypeLabel + "(Premium before 2017)";
        }
        if (licenceTypeLabel.equals(LICENCE_MAP.getOrDefault(51, UNKNOWN_LABEL))) {
            return licenceTypeLabel + "(Max before 2017)";
        }

        return licenceTypeLabel;
    }

    /**
     * The base label is looked up first; if Payment.valueOf finds the id and reports banking for
     * China, " for China" is appended. If valueOf throws either of the caught exceptions, the base
     * label is returned unchanged.
     */
    public static String getPaymentLabel(Integer paymentId) {
        String paymentLabel = PAYMENT_MAP.getOrDefault(paymentId, UNKNOWN_LABEL);
        Payment payment;

        try {
            payment = Payment.valueOf(paymentId);
            return payment.isBankingForChina() ? paymentLabel + " for China" : paymentLabel;
        } catch (IllegalArgumentException | NullPointerException e) {
            return paymentLabel;
        }
    }

    public static String getStatusLabel(Integer statusId) {
        return STATUS_MAP.getOrDefault(statusId, UNKNOWN_LABEL);
    }

    /**
     * Only ids 2 to 4 are mapped, so getPriorityLabel(1) returns Unknown.
     */
    public static String getPriorityLabel(Integer priorityId) {
        return PRIORITY_MAP.getOrDefault(priorityId, UNKNOWN_LABEL);
    }

    public static String getResolutionLabel(Integer resolutionId) {
        // Id 0 is a valid key in this table alone; every other table starts at 1 or higher.
        return RESOLUTION_MAP.getOrDefault(resolutionId, UNKNOWN_LABEL);
    }

    public static String getFileLabel(Integer fileCondition) {
        return FILE_MAP.getOrDefault(fileCondition, UNKNOWN_LABEL);
    }

    /**
     * Only ids 1 and 4 are mapped; for example 2 returns Unknown.
     */
    public static String getParentChildIssueLabel(Integer parentChildIssue) {
        return PARENT_CHILD_ISSUE_MAP.getOrDefault(parentChildIssue, UNKNOWN_LABEL);
    }

}
