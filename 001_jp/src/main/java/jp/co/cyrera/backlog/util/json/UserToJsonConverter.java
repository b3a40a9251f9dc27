/*
 * Turns a User entity into one nested JSON object, and option lists into JSON arrays, using the
 * static json, property and array helpers of JsonBuilder. convertUser embeds the results of
 * convertMail and convertUserSetting as its mail and userSetting properties, so the whole user
 * becomes a single object. Each list converter starts from an empty array and adds one object per
 * item, giving id and name pairs or, for icons, only a name.
 */
package jp.co.cyrera.backlog.util.json;

import static jp.co.cyrera.backlog.util.json.builder.JsonBuilder.array;
import static jp.co.cyrera.backlog.util.json.builder.JsonBuilder.json;
import static jp.co.cyrera.backlog.util.json.builder.JsonBuilder.property;

import java.util.Collection;
import java.util.List;

import jp.co.cyrera.backlog.dto.Option;
import jp.co.cyrera.backlog.entity.Icon;
import jp.co.cyrera.backlog.entity.Mail;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.entity.UserSetting;
import jp.co.cyrera.backlog.util.json.builder.Json;
import jp.co.cyrera.backlog.util.json.builder.JsonArray;
import jp.co.cyrera.backlog.util.json.builder.JsonBuilder;

import org.apache.commons.collections.KeyValue;

public final class UserToJsonConverter {

    /**
     * Private so the class is used only through its static methods.
     */
    private UserToJsonConverter() {
    }

    /**
     * The user's mail and user setting must be non-null, because the nested converters call their
     * getters without a check.
     */
    public static Json convertUser(User user) {
        return json(property("userId", user.getUserId()), property("name", user.getName()),
                property("mailAddress", user.getMailAddress()),
                property("roleType", user.getRoleType()),
                property("icon", user.getIcon()), property("lang", user.getLang()),
                property("timezone", user.getTimezone()),
                property("mail", convertMail(user.getMail())),
                property("userSetting", convertUserSetting(user.getUserSetting())));
    }

    private static Json convertMail(Mail mail) {

        return json(property("mail", mail.getMail()),
                property("issue", mail.getIssue()),
                property("comment", mail.getComment()),
                property("allIssue", mail.getAllIssue()),
                property("assignedIssue", mail.getAssignedIssue()),
                property("createdIssue", mail.getCreatedIssue()),
                property("wiki", mail.getWiki()),
                property("notified", mail.getNotified()), property("summary", mail.getSummary()),
                property("subversion", mail.getSubversion()), property("git", mail.getGit()),
                property("myReport", mail.getMyReport()),
                property("excludeMailTypeInSubject", mail.getExcludeMailTypeInSubject()),
                property("announcement", mail.getAnnouncement()),
                property("forceUtf8", mail.getForceUtf8()));
    }

    /**
     * The JSON keys are part of the output and differ from some getter names, such as
     * lastUpdatedNUM from getLastUpdatedNum and lastUpdatedDisabledTypes from
     * getLastUpdatedDisableTypes, so renaming a getter must not change them.
     * disabledCollapseComment is the negation of isUseCollapseComment: a user with collapsing
     * turned on gets false.
     */
    private static Json convertUserSetting(UserSetting userSetting) {
        return json(property("showCreatedIssue", userSetting.getShowCreatedIssue()),
                property("usePrivateAddress", userSetting.getUsePrivateAddress()),
                property("privateAddressKey", userSetting.getPrivateAddressKey()),
                property("lastUpdatedNUM", userSetting.getLastUpdatedNum()),
                property("lastUpdatedDisabledTypes", userSetting.getLastUpdatedDisableTypes()),
                property("disabledCollapseComment", !userSetting.isUseCollapseComment()),
                property("useShortcutKey", userSetting.isUseShortcutKey()));
    }

    /**
     * A null list is treated as empty: the array from array() is returned with no items added.
     * Each icon becomes an object holding only its name.
     */
    public static JsonArray convertUserIconItems(List<Icon> iconItems) {
        JsonArray<JsonBuilder> userIconItemArray = array();

        if (iconItems != null) {
            for (Icon item : iconItems) {
                userIconItemArray.add(json(property("name", item.getName())));
            }
        }

        return userIconItemArray;
    }

    /**
     * Each KeyValue becomes an object with its key as id and its value as name; a null list yields
     * the array with no items. convertTimezoneItems below builds the same shape.
     */
    public static JsonArray convertLanguageItems(List<KeyValue> languageItems) {
        JsonArray<JsonBuilder> languageItemArray = array();

        if (languageItems != null) {
            for (KeyValue item : languageItems) {
                languageItemArray.add(
                        json(property("id", item.getKey()), property("name", item.getValue())));
            }
        }

        return languageItemArray;
    }

    public static JsonArray convertTimezoneItems(List<KeyValue> timezoneItems) {
        JsonArray<JsonBuilder> timezoneItemArray = array();

        if (timezoneItems != null) {
            for (KeyValue item : timezoneItems) {
                timezoneItemArray.add(
                        json(property("id", item.getKey()), property("name", item.getValue())));
            }
        }

        return timezoneItemArray;
    }

    /**
     * Each Option contributes its id and its label, the label going out under the name key; unlike
     * the other list converters, the return type states the element type.
     */
    public static JsonArray<JsonBuilder> convertRoleTypeItems(Collection<Option> roleTypeItems) {
        JsonArray<JsonBuilder> roleTypeItemArray = array();

        if (roleTypeItems != null) {
            for (Option item : roleTypeItems) {
                roleTypeItemArray.add(
                        json(property("id", item.getId()), property("name", item.getLabel())));
            }
        }
        return roleTypeItemArray;
    }
}
