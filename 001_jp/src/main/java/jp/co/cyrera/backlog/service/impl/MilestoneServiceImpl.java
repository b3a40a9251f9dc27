/*
 * Serves milestone lookups for one or several projects by delegating to VersionDao. Multi-project
 * and date-range calls return an immutable empty list instead of querying when an input is
 * missing. getCurrentMilestone combines the available-milestone query at the current time with a
 * sort to pick one milestone.
 */
package jp.co.cyrera.backlog.service.impl;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import jp.co.cyrera.backlog.dao.CommonDao;
import jp.co.cyrera.backlog.dao.VersionDao;
import jp.co.cyrera.backlog.entity.Version;
import jp.co.cyrera.backlog.service.MilestoneService;

public class MilestoneServiceImpl extends BaseService implements MilestoneService {

    private VersionDao versionDao;
    private CommonDao commonDao;

    public void setVersionDao(VersionDao versionDao) {
        this.versionDao = versionDao;
    }

    public void setCommonDao(CommonDao commonDao) {
        this.commonDao = commonDao;
    }

    @Override
    public List<Version> getMilestones(Integer projectId) {
        return versionDao.getVersionByProjectId(projectId);
    }

    /**
     * A null or empty id list short-circuits to Collections.emptyList, which callers cannot add
     * to.
     */
    @Override
    public List<Version> getMilestones(List<Integer> projectIds) {
        if (projectIds == null || projectIds.isEmpty()) {
            return Collections.emptyList();
        }

        return versionDao.getVersionsByProjectIds(projectIds);
    }

    @Override
    public List<Version> getAvailableMilestones(Integer projectId, Date date) {
        return versionDao.getCurrentVersion(projectId, date);
    }

    @Override
    public Version getMilestone(Integer id) {
        return versionDao.getVersion(id);
    }

    @Override
    public List<Version> getMilestonesByDate(Integer projectId, Date date) {
        return versionDao.getVersionByReferenceDate(projectId, date);
    }

    /**
     * Any null argument yields an empty list; the single-date overload above has no such guard.
     */
    @Override
    public List<Version> getMilestonesByDate(Integer projectId, Date startDate, Date endDate) {
        if (projectId == null || startDate == null || endDate == null) {
            return Collections.emptyList();
        }
        return versionDao.getVersionByDateSpan(projectId, startDate, endDate);
    }

    @Override
    public List<Version> getMilestonesByProjectIdsAndDate(Integer[] projectIds, Date startDate, Date endDate) {
        if (projectIds == null || projectIds.length == 0 || startDate == null || endDate == null) {
            return Collections.emptyList();
        }
        return versionDao.getVersionByProjectIdsDateSpan(projectIds, startDate, endDate);
    }

    /**
     * Takes milestones available at commonDao's current time, sorts them in place with
     * Version.referenceDateComparator and returns the first, or null when none exist; the DAO's
     * list must therefore be modifiable.
     */
    @Override
    public Version getCurrentMilestone(Integer projectId) {
        List<Version> milestones = getAvailableMilestones(projectId, commonDao.getNow());
        Collections.sort(milestones, Version.referenceDateComparator);
        return milestones.size() > 0 ? milestones.get(0) : null;
    }

}
