/*
 * Declares lookups that return Version entities as milestones: by one project id or a list of
 * them, by milestone id, by start date or date range, across an array of project ids, and a single
 * current one for a project.
 */
package jp.co.cyrera.backlog.service;

import java.util.Date;
import java.util.List;

import jp.co.cyrera.backlog.entity.Version;

public interface MilestoneService {

    public List<Version> getMilestones(Integer projectId);

    public List<Version> getMilestones(List<Integer> projectIdList);

    public Version getMilestone(Integer milestoneId);

    public List<Version> getMilestonesByDate(Integer projectId, Date startDate);

    public List<Version> getMilestonesByDate(Integer projectId, Date startedOn, Date dueDate);

    public List<Version> getMilestonesByProjectIdsAndDate(Integer[] projectIds, Date startedOn, Date dueDate);

    public List<Version> getAvailableMilestones(Integer projectId, Date startedOn);

    public Version getCurrentMilestone(Integer projectId);
}
