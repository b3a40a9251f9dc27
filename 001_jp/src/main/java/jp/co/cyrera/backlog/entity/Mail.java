package jp.co.cyrera.backlog.entity;

import java.io.Serializable;

/**
 * Holds the mail notification flags tied to one user through userId. equals compares userId only,
 * while equalsContents compares the flags.
 */
public class Mail extends Entity implements Serializable {

    /**
     * default serialVersionUID.
     */
    private static final long serialVersionUID = 7218254300330987186L;

    public static final String TABLE = "mail";

    /**
     * Column name for userId; user_RELKEYS pairs the same USER_ID column with ID on the user side.
     */
    public static final String userId_COLUMN = "USER_ID";
    public static final int user_RELNO = 0;
    public static final String user_RELKEYS = "USER_ID:ID";

    /**
     * Boxed, so it is null until set. equals checks this value on the other instance for null
     * before comparing it.
     */
    private Integer userId;

    /**
     * Every flag is a primitive boolean, so a new instance starts with all of them false.
     */
    private boolean mail;

    private boolean issue;

    private boolean comment;

    private boolean allIssue;

    private boolean assignedIssue;

    private boolean createdIssue;

    private boolean wiki;

    private boolean notified;

    private boolean summary;

    private boolean subversion;

    private boolean git;

    private boolean myReport;

    private boolean htmlMail;

    private boolean excludeMailTypeInSubject;

    private boolean announcement;

    private boolean forceUtf8;

    /**
     * @return the userId
     */
    public Integer getUserId() {
        return userId;
    }

    /**
     * @param userId
     *            the userId to set
     */
    public void setUserId(Integer userId) {
        this.userId = userId;
    }

    /**
     * @return the mail
     */
    public boolean getMail() {
        return mail;
    }

    /**
     * @param mail
     *            the mail to set
     */
    public void setMail(boolean mail) {
        this.mail = mail;
    }

    /**
     * @return the issue
     */
    public boolean getIssue() {
        return issue;
    }

    /**
     * @param issue
     *            the issue to set
     */
    public void setIssue(boolean issue) {
        this.issue = issue;
    }

    /**
     * @return the comment
     */
    public boolean getComment() {
        return comment;
    }

    /**
     * @param comment
     *            the comment to set
     */
    public void setComment(boolean comment) {
        this.comment = comment;
    }

    /**
     * @return the allIssue
     */
    public boolean getAllIssue() {
        return allIssue;
    }

    /**
     * @param allIssue
     *            the allIssue to set
     */
    public void setAllIssue(boolean allIssue) {
        this.allIssue = allIssue;
    }

    /**
     * @return the assignedIssue
     */
    public boolean getAssignedIssue() {
        return assignedIssue;
    }

    /**
     * @param assignedIssue
     *            the assignedIssue to set
     */
    public void setAssignedIssue(boolean assignedIssue) {
        this.assignedIssue = assignedIssue;
    }

    /**
     * @return the createdIssue
     */
    public boolean getCreatedIssue() {
        return createdIssue;
    }

    /**
     * @param createdIssue
     *            the createdIssue to set
     */
    public void setCreatedIssue(boolean createdIssue) {
        this.createdIssue = createdIssue;
    }

    /**
     * @return the wiki
     */
    public boolean getWiki() {
        return wiki;
    }

    /**
     * @param wiki
     *            the wiki to set
     */
    public void setWiki(boolean wiki) {
        this.wiki = wiki;
    }

    /**
     * @return the notified
     */
    public boolean getNotified() {
        return notified;
    }

    /**
     * @param notified
     *            the notified to set
     */
    public void setNotified(boolean notified) {
        this.notified = notified;
    }

    /**
     * @return the summary
     */
    public boolean getSummary() {
        return summary;
    }

    /**
     * @param summary
     *            the summary to set
     */
    public void setSummary(boolean summary) {
        this.summary = summary;
    }

    /**
     * @return the subversion
     */
    public boolean getSubversion() {
        return subversion;
    }

    /**
     * @param subversion
     *            the subversion to set
     */
    public void setSubversion(boolean subversion) {
        this.subversion = subversion;
    }

    /**
     * @return gitを取得する。
     * @see #setGit
     */
    public boolean getGit() {
        return git;
    }

    /**
     * @param git
     *            git を設定する。
     * @see #getGit
     */
    public void setGit(boolean git) {
        this.git = git;
    }

    /**
     * @return the myReport
     */
    public boolean getMyReport() {
        return myReport;
    }

    /**
     * @param myReport
     *            the myReport to set
     */
    public void setMyReport(boolean myReport) {
        this.myReport = myReport;
    }

    /**
     * @return the htmlMail
     */
    public boolean getHtmlMail() {
        return htmlMail;
    }

    /**
     * @param htmlMail
     *            the htmlMail to set
     */
    public void setHtmlMail(boolean htmlMail) {
        this.htmlMail = htmlMail;
    }

    /**
     * @return excludeMailTypeInSubjectを取得する。
     * @see #setExcludeMailTypeInSubject
     */
    public boolean getExcludeMailTypeInSubject() {
        return excludeMailTypeInSubject;
    }

    /**
     * @param excludeMailTypeInSubject
     *            excludeMailTypeInSubject を設定する。
     * @see #getExcludeMailTypeInSubject
     */
    public void setExcludeMailTypeInSubject(boolean excludeMailTypeInSubject) {
        this.excludeMailTypeInSubject = excludeMailTypeInSubject;
    }

    /**
     * @return announcementを取得する。
     * @see #setAnnouncement
     */
    public boolean getAnnouncement() {
        return announcement;
    }

    /**
     * @param announcement
     *            announcement を設定する。
     * @see #getAnnouncement
     */
    public void setAnnouncement(boolean announcement) {
        this.announcement = announcement;
    }

    /**
     * @return forceUtf8を取得する。
     * @see #setForceUtf8
     */
    public boolean getForceUtf8() {
        return forceUtf8;
    }

    /**
     * @param forceUtf8
     *            forceUtf8 を設定する。
     * @see #getForceUtf8
     */
    public void setForceUtf8(boolean forceUtf8) {
        this.forceUtf8 = forceUtf8;
    }

    /**
     * MAILの内容比較メソッド UserId,Created,Updated以外。
     * 
     * @param mail
     *            mail
     * @return 判定フラグ
     */
    public boolean equalsContents(Mail mail) {
        // A null argument counts as different instead of throwing.
        if (mail == null)
            return false;

        // Every flag field is compared, and the first mismatch returns false, so the order of
        // checks does not change the result. A flag added to this class must also be checked here;
        // otherwise settings that differ only in that flag compare equal.
        if (this.getMail() != mail.getMail())
            return false;
        if (this.getIssue() != mail.getIssue())
            return false;
        if (this.getComment() != mail.getComment())
            return false;
        if (this.getAllIssue() != mail.getAllIssue())
            return false;
        if (this.getAssignedIssue() != mail.getAssignedIssue())
            return false;
        if (this.getCreatedIssue() != mail.getCreatedIssue())
            return false;
        if (this.getWiki() != mail.getWiki())
            return false;
        if (this.getNotified() != mail.getNotified())
            return false;
        if (this.getSummary() != mail.getSummary())
            return false;
        if (this.getSubversion() != mail.getSubversion())
            return false;
        if (this.getGit() != mail.getGit())
            return false;
        if (this.getMyReport() != mail.getMyReport())
            return false;
        if (this.getHtmlMail() != mail.getHtmlMail())
            return false;
        if (this.getExcludeMailTypeInSubject() != mail
                .getExcludeMailTypeInSubject())
            return false;
        if (this.getForceUtf8() != mail.getForceUtf8())
            return false;
        if (this.getAnnouncement() != mail.getAnnouncement())
            return false;

        // userId and everything held in Entity are left out, so two users' settings can compare
        // equal.
        return true;
    }

    /**
     * Return the String representation of this MAIL.
     * 
     * @return toString The String representation
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Fields are written as name=value joined by commas, in declaration order, and end with
        // the Entity part.
        sb.append("userId=").append(userId);
        sb.append(",");
        sb.append("mail=").append(mail);
        sb.append(",");
        sb.append("issue=").append(issue);
        sb.append(",");
        sb.append("comment=").append(comment);
        sb.append(",");
        sb.append("allIssue=").append(allIssue);
        sb.append(",");
        sb.append("assignedIssue=").append(assignedIssue);
        sb.append(",");
        sb.append("createdIssue=").append(createdIssue);
        sb.append(",");
        sb.append("wiki=").append(wiki);
        sb.append(",");
        sb.append("notified=").append(notified);
        sb.append(",");
        sb.append("summary=").append(summary);
        sb.append(",");
        sb.append("subversion=").append(subversion);
        sb.append(",");
        sb.append("git=").append(git);
        sb.append(",");
        sb.append("myReport=").append(myReport);
        sb.append(",");
        sb.append("htmlMail=").append(htmlMail);
        sb.append(",");
        sb.append("excludeMailTypeInSubject=")
                .append(excludeMailTypeInSubject);
        sb.append(",");
        sb.append("announcement=").append(announcement);
        sb.append(",");
        sb.append("forceUtf8=").append(forceUtf8);
        sb.append(",");
        sb.append(super.toString());
        return sb.toString();
    }

    /**
     * Returns true if and only if the userIds are equal.
     * 
     * @see java.lang.Object#equals(Object)
     */
    @Override
    public boolean equals(Object obj) {
        // instanceof also rejects null, so equals(null) returns false.
        if (!(obj instanceof Mail))
            return false;
        Mail castObj = (Mail) obj;
        // A null userId on the other instance gives false. A null userId on this instance just
        // gives false.
        return castObj.getUserId() != null && castObj.getUserId().equals(this.userId);
    }

    /**
     * Derived from userId only, to match equals.
     * 
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        return userId == null ? 0 : userId.hashCode();
    }
}
