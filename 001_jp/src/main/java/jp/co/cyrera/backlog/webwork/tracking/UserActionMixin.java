/*
 * Captures details of user-management actions (adding one user, adding several, editing a user or
 * profile, changing mail settings) as small serializable tracking models and stores them in the
 * session through the supplied TrackingActionMixin. Each default method builds one model from
 * entity data and saves it under a key equal to the model's simple class name. Each model's toJson
 * turns its fields into labelled JSON properties. Because the models are nested in this interface,
 * the default methods can assign their private fields directly, which Java permits between members
 * of the same top-level type.
 */
package jp.co.cyrera.backlog.webwork.tracking;

import static java.util.Optional.ofNullable;
import static jp.co.cyrera.backlog.util.json.builder.JsonBuilder.json;
import static jp.co.cyrera.backlog.util.json.builder.JsonBuilder.property;

import java.io.Serializable;
import java.util.List;

import jp.co.cyrera.backlog.entity.Mail;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.entity.UserProfile;
import jp.co.cyrera.backlog.entity.UserSetting;
import jp.co.cyrera.backlog.util.json.TrackingConverter;
import jp.co.cyrera.backlog.util.json.TrackingLabelProvider;
import jp.co.cyrera.backlog.util.json.builder.Json;

/**
 * Mixed into actions, which pass themselves or a collaborator as the TrackingActionMixin that owns
 * session storage and the tracking converter.
 */
public interface UserActionMixin extends TrackingConstants {
    /**
     * ユーザを追加してセッションに保存する。
     * @param user
     * @param assignedToGroupIds
     * @param assignedToProjectIds
     */
    default void storeAddedUserToSession(TrackingActionMixin action, User user, Integer[] assignedToGroupIds, Integer[] assignedToProjectIds) {
        UserSetting userSetting = user.getUserSetting();
        Mail mail = user.getMail();
        // A user without a setting record or a mail record produces no tracking entry at all, and
        // nothing is written to the session.
        if (userSetting == null || mail == null) {
            return;
        }
        AddedUserTracking tracking = new AddedUserTracking();
        // Stored as the raw role number; it is turned into a readable label only in toJson.
        tracking.role = user.getRoleType();
        tracking.receiveEmails = mail.getMail();
        tracking.receiveReport = mail.getMyReport();
        // Inverted because the mail record stores an exclusion flag while the model records
        // whether the prefix is used. If the mail type is excluded from the subject, this is
        // false.
        tracking.usePrefixInSubject = !mail.getExcludeMailTypeInSubject();
        tracking.receiveNewsletter = mail.getAnnouncement();
        tracking.collapseCommentAutomatically = userSetting.isUseCollapseComment();
        tracking.enableShortcutKey = userSetting.isUseShortcutKey();
        tracking.lang = user.getLang();
        tracking.timezone = user.getTimezone();
        // Both the flag and the count come from the array length. For example, group ids {3, 7}
        // give assignedToGroup true and numberOfGroupAssigning 2.
        tracking.assignedToGroup = assignedToGroupIds.length > 0;
        tracking.assignedToProject = assignedToProjectIds.length > 0;
        tracking.numberOfGroupAssigning = assignedToGroupIds.length;
        tracking.numberOfProjectAssigning = assignedToProjectIds.length;

        // The session key matches the class name, so a later add in the same session overwrites
        // the earlier entry.
        action.storeValueToSession("AddedUserTracking", tracking);
    }

    /**
     * 複数のユーザを追加してセッションに保存する。
     * @param users
     */
    default void storeAddedMultipleUserToSession(TrackingActionMixin action, List<User> users) {
        AddedMultipleUserTracking tracking = new AddedMultipleUserTracking();
        tracking.setNumberOfUsers(users.size());
        action.storeValueToSession("AddedMultipleUserTracking", tracking);
    }

    /**
     * ユーザ情報を更新してセッションに保存する。
     * @param oldUser
     * @param newUser
     * @param oldProfile
     * @param newProfile
     * @param logoUploaded
     */
    default void storeUpdatedUserToSession(TrackingActionMixin action, User oldUser, User newUser, UserProfile oldProfile, UserProfile newProfile, boolean logoUploaded) {
        // The converter compares old and new entities and returns the names of whatever changed;
        // this method stores those lists without inspecting them.
        TrackingConverter trackingConverter = action.getTrackingConverter();
        List<String> attributes = trackingConverter.getUserUpdatedAttributes(oldUser, newUser);
        // Profiles are wrapped in Optional because either side may be null, for example when a
        // user had no profile before the edit.
        List<String> profiles = trackingConverter.getUserUpdatedProfiles(ofNullable(oldProfile), ofNullable(newProfile));

        UpdatedUserTracking tracking = new UpdatedUserTracking();
        tracking.setLogoUploaded(logoUploaded);
        tracking.setAttributes(attributes);
        tracking.setProfiles(profiles);
        action.storeValueToSession("UpdatedUserTracking", tracking);
    }

    /**
     * ユーザメール設定を更新してセッションに保存する。
     * @param user
     */
    default void storeUpdatedUserMailToSession(TrackingActionMixin action, User user) {
        UserSetting userSetting = user.getUserSetting();
        Mail mail = user.getMail();
        // The same guard as in storeAddedUserToSession applies: if either record is missing,
        // nothing is stored, and userSetting is not otherwise read.
        if (userSetting == null || mail == null) {
            return;
        }
        UpdatedUserMailTracking tracking = new UpdatedUserMailTracking();
        tracking.receiveEmails = mail.getMail();
        tracking.receiveReport = mail.getMyReport();
        tracking.receiveNewsletter = mail.getAnnouncement();
        action.storeValueToSession("UpdatedUserMailTracking", tracking);
    }

    /**
     * Snapshot of a newly added user's role, mail preferences, display settings, locale and group
     * and project assignments. It is Serializable so it can live in the session.
     */
    class AddedUserTracking extends TrackingModel implements Serializable {
        /**
         * Fixed version id for session serialization; changing the field layout without updating
         * it can break deserialization of stored sessions.
         */
        private static final long serialVersionUID = -5405871736477850550L;
        private int role;
        private boolean receiveEmails;
        private boolean receiveReport;
        private boolean usePrefixInSubject;
        private boolean receiveNewsletter;
        private boolean collapseCommentAutomatically;
        private boolean enableShortcutKey;
        private String lang;
        private String timezone;
        private boolean assignedToGroup;
        private boolean assignedToProject;
        private int numberOfGroupAssigning;
        private int numberOfProjectAssigning;

        public int getRole() {
            return role;
        }

        public void setRole(int role) {
            this.role = role;
        }

        public boolean isReceiveEmails() {
            return receiveEmails;
        }

        public void setReceiveEmails(boolean receiveEmails) {
            this.receiveEmails = receiveEmails;
        }

        public boolean isReceiveReport() {
            return receiveReport;
        }

        public void setReceiveReport(boolean receiveReport) {
            this.receiveReport = receiveReport;
        }

        public boolean isUsePrefixInSubject() {
            return usePrefixInSubject;
        }

        public void setUsePrefixInSubject(boolean usePrefixInSubject) {
            this.usePrefixInSubject = usePrefixInSubject;
        }

        public boolean isReceiveNewsletter() {
            return receiveNewsletter;
        }

        public void setReceiveNewsletter(boolean receiveNewsletter) {
            this.receiveNewsletter = receiveNewsletter;
        }

        public boolean isCollapseCommentAutomatically() {
            return collapseCommentAutomatically;
        }

        public void setCollapseCommentAutomatically(boolean collapseCommentAutomatically) {
            this.collapseCommentAutomatically = collapseCommentAutomatically;
        }

        public boolean isEnableShortcutKey() {
            return enableShortcutKey;
        }

        public void setEnableShortcutKey(boolean enableShortcutKey) {
            this.enableShortcutKey = enableShortcutKey;
        }

        public String getLang() {
            return lang;
        }

        public void setLang(String lang) {
            this.lang = lang;
        }

        public String getTimezone() {
            return timezone;
        }

        public void setTimezone(String timezone) {
            this.timezone = timezone;
        }

        public boolean isAssignedToGroup() {
            return assignedToGroup;
        }

        public void setAssignedToGroup(boolean assignedToGroup) {
            this.assignedToGroup = assignedToGroup;
        }

        public boolean isAssignedToProject() {
            return assignedToProject;
        }

        public void setAssignedToProject(boolean assignedToProject) {
            this.assignedToProject = assignedToProject;
        }

        public int getNumberOfGroupAssigning() {
            return numberOfGroupAssigning;
        }

        public void setNumberOfGroupAssigning(int numberOfGroupAssigning) {
            this.numberOfGroupAssigning = numberOfGroupAssigning;
        }

        public int getNumberOfProjectAssigning() {
            return numberOfProjectAssigning;
        }

        public void setNumberOfProjectAssigning(int numberOfProjectAssigning) {
            this.numberOfProjectAssigning = numberOfProjectAssigning;
        }

        /**
         * Property names are human-readable labels, so renaming one changes the key that
         * downstream consumers see.
         */
        @Override
        public Json toJson() {
            return json(
                    property("Role", TrackingLabelProvider.getRoleTypeLabel(getRole())),
                    property("Receive emails", isReceiveEmails()),
                    property("Receive Your Reports", isReceiveReport()),
                    property("Use Prefix in Subject", isUsePrefixInSubject()),
                    property("Receive Newsletter", isReceiveNewsletter()),
                    property("Collapse Comment Automatically", isCollapseCommentAutomatically()),
                    property("Enable Shortcutkey", isEnableShortcutKey()),
                    property("Language", getLang()),
                    property("Timezone", getTimezone()),
                    property("Assigned to Group", isAssignedToGroup()),
                    property("Assigned to Project", isAssignedToProject()),
                    property("Number of Groups Assigning", getNumberOfGroupAssigning()),
                    property("Number of Projects Assigning", getNumberOfProjectAssigning()));
        }
    }

    /**
     * Carries a single count from storeAddedMultipleUserToSession.
     */
    class AddedMultipleUserTracking extends TrackingModel implements Serializable {
        private static final long serialVersionUID = 317934697705157623L;
        private int numberOfUsers;

        public int getNumberOfUsers() {
            return numberOfUsers;
        }

        public void setNumberOfUsers(int numberOfUsers) {
            this.numberOfUsers = numberOfUsers;
        }

        @Override
        public Json toJson() {
            return json(property("Number of Users", getNumberOfUsers()));
        }
    }

    /**
     * Holds the names of changed user attributes and profile fields, plus whether a new logo was
     * uploaded.
     */
    class UpdatedUserTracking extends TrackingModel implements Serializable {
        private static final long serialVersionUID = -9100366477330155866L;
        private List<String> attributes;
        private List<String> profiles;
        private boolean logoUploaded;

        public List<String> getAttributes() {
            return attributes;
        }

        public void setAttributes(List<String> attributes) {
            this.attributes = attributes;
        }

        public List<String> getProfiles() {
            return profiles;
        }

        public void setProfiles(List<String> profiles) {
            this.profiles = profiles;
        }

        public boolean isLogoUploaded() {
            return logoUploaded;
        }

        public void setLogoUploaded(boolean logoUploaded) {
            this.logoUploaded = logoUploaded;
        }

        @Override
        public Json toJson() {
            return json(
                    property("Logo Uploaded", isLogoUploaded()),
                    property("Attributes", toJsonArray(getAttributes())),
                    property("Profiles", toJsonArray(getProfiles())));
        }
    }

    /**
     * A reduced form of the mail flags in AddedUserTracking; it omits the subject-prefix setting.
     */
    class UpdatedUserMailTracking extends TrackingModel implements Serializable {
        private static final long serialVersionUID = -2141332613587024569L;
        private boolean receiveEmails;
        private boolean receiveReport;
        private boolean receiveNewsletter;

        public boolean isReceiveEmails() {
            return receiveEmails;
        }

        public void setReceiveEmails(boolean receiveEmails) {
            this.receiveEmails = receiveEmails;
        }

        public boolean isReceiveReport() {
            return receiveReport;
        }

        public void setReceiveReport(boolean receiveReport) {
            this.receiveReport = receiveReport;
        }

        public boolean isReceiveNewsletter() {
            return receiveNewsletter;
        }

        public void setReceiveNewsletter(boolean receiveNewsletter) {
            this.receiveNewsletter = receiveNewsletter;
        }

        @Override
        public Json toJson() {
            return json(
                property("Receive emails", isReceiveEmails()),
                property("Receive Your Reports", isReceiveReport()),
                property("Receive Newsletter", isReceiveNewsletter()));
        }
    }
}
