/*
 * Mutable activity search criteria that callers fill through setters and the query side reads. No
 * value is checked. Every field except the primitive fetchLimit, which starts at 0, may be null.
 * Arrays are stored and returned as the same objects, so later changes by the caller show through.
 */
package jp.co.cyrera.backlog.dto;

import jp.co.cyrera.backlog.entity.User;

/**
 * 更新情報の検索条件。activityTypes が null のときはユーザーに関係する更新情報を、
 * 指定されたときは最初のプロジェクトのその種別の更新情報を取得する。
 */
public class FindActivityCondition {

    private User user;

    private Integer[] projectIds;

    private int fetchLimit;

    /**
     * Only the first entry of projectIds is used when this is set.
     */
    private Integer[] activityTypes;

    /**
     * sinceId, maxId and ignoreIds are held as given; this class does not check whether sinceId is
     * below maxId.
     */
    private Long sinceId;

    private Long maxId;

    private Long[] ignoreIds;

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public Integer[] getProjectIds() {
        return projectIds;
    }

    public void setProjectIds(Integer[] projectIds) {
        this.projectIds = projectIds;
    }

    public int getFetchLimit() {
        return fetchLimit;
    }

    public void setFetchLimit(int fetchLimit) {
        this.fetchLimit = fetchLimit;
    }

    public Integer[] getActivityTypes() {
        return activityTypes;
    }

    public void setActivityTypes(Integer[] activityTypes) {
        this.activityTypes = activityTypes;
    }

    public Long getSinceId() {
        return sinceId;
    }

    public void setSinceId(Long sinceId) {
        this.sinceId = sinceId;
    }

    public Long getMaxId() {
        return maxId;
    }

    public void setMaxId(Long maxId) {
        this.maxId = maxId;
    }

    public Long[] getIgnoreIds() {
        return ignoreIds;
    }

    public void setIgnoreIds(Long[] ignoreIds) {
        this.ignoreIds = ignoreIds;
    }
}
