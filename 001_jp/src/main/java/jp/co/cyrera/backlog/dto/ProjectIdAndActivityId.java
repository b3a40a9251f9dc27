/*
 * Two-field bean that pairs an activity ID (Long) with its project ID (Integer). Both are set by
 * setters and may be null.
 */
package jp.co.cyrera.backlog.dto;

/**
 * 更新情報の ID と、その更新情報のプロジェクト ID の組。
 */
public class ProjectIdAndActivityId {

    private Integer projectId;

    private Long activityId;

    public Integer getProjectId() {
        return projectId;
    }

    public void setProjectId(Integer projectId) {
        this.projectId = projectId;
    }

    public Long getActivityId() {
        return activityId;
    }

    public void setActivityId(Long activityId) {
        this.activityId = activityId;
    }
}
