/*
 * Declares writes for DiskUsage rows and reads of stored usage, either as long totals per space or
 * as single rows per project and usage type.
 */
package jp.co.cyrera.backlog.dao;

import jp.co.cyrera.backlog.entity.DiskUsage;

public interface DiskUsageDao {

  public static final Class<?> BEAN = DiskUsage.class;

  void insert(DiskUsage diskUsage);

  void delete(DiskUsage diskUsage);

  void update(DiskUsage diskUsage);

  static final String getSpaceUsage_ARGS = "space_id";

  public long getSpaceUsage(Integer spaceId);

  static final String getSpaceUsageOf_ARGS = "space_id,type";

  public long getSpaceUsageOf(Integer spaceId, int type);

  /**
   * The two ? markers are bound by position, so projectId fills the first and type the second.
   */
  static final String getProjectUsageOf_QUERY = "disk_usage.project_id = ? AND disk_usage.type = ? ";

  public DiskUsage getProjectUsageOf(Integer projectId, int type);

  /**
   * Same condition as getProjectUsageOf but with the type fixed at 2, so only projectId is bound.
   */
  static final String getProjectSubversionUsage_QUERY =
      "disk_usage.project_id = ? AND disk_usage.type = 2";
  // DiskUsageType.Subversion

  public DiskUsage getProjectSubversionUsage(Integer projectId);
}
