/*
 * Fills a SpaceStats for a space from two DAOs: disk usage for total and per-type storage, and
 * record counts for users, projects, issues and attributes. Both DAOs must be injected before use.
 */
package jp.co.cyrera.backlog.service.tracking.impl;

import jp.co.cyrera.backlog.dao.DiskUsageDao;
import jp.co.cyrera.backlog.dao.RecordCountDao;
import jp.co.cyrera.backlog.entity.DiskUsage;
import jp.co.cyrera.backlog.service.tracking.SpaceStats;
import jp.co.cyrera.backlog.service.tracking.TrackingService;

public class TrackingServiceImpl implements TrackingService {
  private DiskUsageDao diskUsageDao;
  private RecordCountDao recordCountDao;

  public void setDiskUsageDao(DiskUsageDao diskUsageDao) {
    this.diskUsageDao = diskUsageDao;
  }

  public void setRecordCountDao(RecordCountDao recordCountDao) {
    this.recordCountDao = recordCountDao;
  }

  @Override
  public SpaceStats getSpaceStats(Integer spaceId) {

    SpaceStats spaceStats = new SpaceStats();

    // The total comes from its own space-wide query, not from adding the Git, Subversion and
    // file-sharing figures below.
    spaceStats.setTotalUsage(diskUsageDao.getSpaceUsage(spaceId));

    spaceStats.setGitUsage(diskUsageDao.getSpaceUsageOf(spaceId, DiskUsage.TYPE_GIT));
    spaceStats.setSubversionUsage(diskUsageDao.getSpaceUsageOf(spaceId, DiskUsage.TYPE_SUBVERSION));

    spaceStats.setFileUsage(diskUsageDao.getSpaceUsageOf(spaceId, DiskUsage.TYPE_FILE_SHARING));

    // Each figure is a separate DAO call; an exception from any of them propagates, and no partial
    // SpaceStats is returned.
    spaceStats.setNumberOfUsers(recordCountDao.getUserCount(spaceId));
    spaceStats.setNumberOfProjects(recordCountDao.getProjectCount(spaceId));
    spaceStats.setNumberOfIssues(recordCountDao.getIssueCountBySpaceId(spaceId));
    spaceStats.setNumberOfAttributes(recordCountDao.getAttributeCountBySpaceId(spaceId));

    return spaceStats;
  }
}
