/*
 * Manages the notification flags of a Mail entity. One method builds a Mail with fixed default
 * flags; the others copy or reset two groups of flags: user settings (mail, myReport,
 * excludeMailTypeInSubject, announcement) and locale settings (forceUtf8).
 */
package jp.co.cyrera.backlog.webwork.util;

import jp.co.cyrera.backlog.entity.Mail;

public class MailUtil {

    public static Mail createMailWithDefaultValues() {
        Mail mail = new Mail();
        mail.setMail(true);
        mail.setIssue(true);
        mail.setComment(true);
        mail.setAllIssue(true);
        mail.setAssignedIssue(false);
        mail.setCreatedIssue(false);
        mail.setWiki(true);
        mail.setNotified(false);
        mail.setSummary(true);
        mail.setSubversion(false);
        mail.setGit(false);
        mail.setMyReport(false);
        mail.setHtmlMail(true);
        mail.setExcludeMailTypeInSubject(true);
        mail.setAnnouncement(false);
        mail.setForceUtf8(true);
        return mail;
    }

    /**
     * Copies only the four user-setting flags; every other flag on dest keeps its value.
     */
    public static void copyUserSettingsProperties(Mail src, Mail dest) {
        dest.setMail(src.getMail());
        dest.setMyReport(src.getMyReport());
        dest.setExcludeMailTypeInSubject(src.getExcludeMailTypeInSubject());
        dest.setAnnouncement(src.getAnnouncement());
    }

    /**
     * Sets the same four flags to false and leaves all other flags untouched.
     */
    public static void clearUserSettingsProperties(Mail mail) {
        mail.setMail(false);
        mail.setMyReport(false);
        mail.setExcludeMailTypeInSubject(false);
        mail.setAnnouncement(false);
    }

    /**
     * Copies forceUtf8 alone, leaving the user-setting group as it is.
     */
    public static void copyLocaleSettingsProperties(Mail src, Mail dest) {
        dest.setForceUtf8(src.getForceUtf8());
    }

    public static void clearLocaleSettingsProperties(Mail mail) {
        mail.setForceUtf8(false);
    }
}
