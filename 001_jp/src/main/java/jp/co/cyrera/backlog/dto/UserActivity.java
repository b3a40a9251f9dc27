/*
 * Mutable bean for one activity entry. Callers set every field. compareTo compares only updatedOn
 * and reverses it, so sorting a list of these puts the most recent entry first.
 */
package jp.co.cyrera.backlog.dto;

import java.util.Date;

/**
 * ユーザーの最近の活動 1 件 (プロフィールに表示する)。type は ACTIVITY_TYPE の名前。
 * 新しい順 (updatedOn の降順) に並ぶ。
 */
public class UserActivity implements Comparable<UserActivity> {

    public enum ACTIVITY_TYPE {
        /** 共有ファイルの更新 (近い時刻のものはまとめて表示する) */
        UPDATE_DAV,
        /** Subversion へのコミット */
        COMMIT_SVN
    }

    /**
     * Holds the enum constant's name as a String rather than the enum itself, so any string can be
     * set here.
     */
    private String type;

    private String projectKey;

    private String title;

    private String content;

    private String linkParam;

    private String linkName;

    /**
     * Must be non-null for every element that is sorted, because compareTo dereferences it on both
     * sides.
     */
    private Date updatedOn;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getProjectKey() {
        return projectKey;
    }

    public void setProjectKey(String projectKey) {
        this.projectKey = projectKey;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getLinkParam() {
        return linkParam;
    }

    public void setLinkParam(String linkParam) {
        this.linkParam = linkParam;
    }

    public String getLinkName() {
        return linkName;
    }

    public void setLinkName(String linkName) {
        this.linkName = linkName;
    }

    public Date getUpdatedOn() {
        return updatedOn;
    }

    public void setUpdatedOn(Date updatedOn) {
        this.updatedOn = updatedOn;
    }

    /**
     * 新しいものが先。
     */
    @Override
    public int compareTo(UserActivity o) {
        // Compares the other entry's date to this one, which reverses the natural order. Entry A
        // at 10:00 against B at 09:00 gives a negative value, so A comes first. Equal times
        // compare as 0, and a null updatedOn throws NullPointerException.
        return o.getUpdatedOn().compareTo(getUpdatedOn());
    }
}
