package jp.co.cyrera.backlog.dao;

import java.util.Date;
import java.util.List;

import jp.co.cyrera.backlog.entity.Version;

public interface VersionDao {
    public final Class<?> BEAN = Version.class;

    public void insert(Version version);

    public void delete(Version version);

    public void update(Version version);

    public String getVersion_ARGS = "id";

    public String getVersion_QUERY = "version.ID = /*id*/1";

    public Version getVersion(Integer id);

    public String getVersionByProjectId_ARGS = "project_id";

    /**
     * Sorts by display order, and id breaks ties, so versions that share a display order still
     * come back in a stable order.
     */
    public String getVersionByProjectId_QUERY = "project_id = /*project_id*/1 ORDER BY version.DISPLAY_ORDER,version.ID";

    public List<Version> getVersionByProjectId(Integer project_id);

    public String getVersionsByProjectIds_ARGS = "project_ids";

    /**
     * ARGS names map to parameters by position, so the Java parameter project_id is bound as
     * project_ids, and its list fills the IN clause.
     */
    public String getVersionsByProjectIds_QUERY = "project_id in /*project_ids*/(1)";

    public List<Version> getVersionsByProjectIds(List<Integer> project_id);

    public String getVersionByReferenceDate_ARGS = "project_id, reference_date";

    /**
     * Matches only versions whose reference date equals the given date exactly.
     */
    public String getVersionByReferenceDate_QUERY = "project_id = /*project_id*/1 AND reference_date = /*reference_date*/NOW ORDER BY version.ID";

    public List<Version> getVersionByReferenceDate(Integer project_id,
            Date referenceDate);

    public String getVersionByDateSpan_ARGS = "projectId, startDate, endDate";

    /**
     * Both bounds are inclusive, so a version whose reference date falls exactly on startDate or
     * on endDate is returned.
     */
    public String getVersionByDateSpan_QUERY = "project_id = /*projectId*/1 AND reference_date >= /*startDate*/NOW AND reference_date <= /*endDate*/NOW ORDER BY version.ID";

    public List<Version> getVersionByDateSpan(Integer projectId,
            Date startDate, Date endDate);

    public String getVersionByProjectIdsDateSpan_ARGS = "projectIds, startDate, endDate";

    /**
     * Takes an array for the IN list and sorts by reference date first, so results across several
     * projects come back in date order, with id breaking ties.
     */
    public String getVersionByProjectIdsDateSpan_QUERY = "project_id IN /*projectIds*/(1,2) AND reference_date >= /*startDate*/NOW AND reference_date <= /*endDate*/NOW ORDER BY reference_date, version.ID";

    public List<Version> getVersionByProjectIdsDateSpan(Integer[] projectIds,
            Date startDate, Date endDate);

    public String getActiveVersion_ARGS = "projectId, startDate, reverseBufferDate";

    /**
     * A version counts as active when both of its dates are set, it started on or before
     * startDate, its reference date is on or after reverseBufferDate, and it is not archived. The
     * caller computes reverseBufferDate, so any buffer is applied outside this query. Results run
     * from the earliest reference date.
     */
    public String getActiveVersion_QUERY = "project_id = /*projectId*/1 AND start_date IS NOT NULL AND reference_date IS NOT NULL AND start_date <= /*startDate*/NOW AND reference_date >= /*reverseBufferDate*/NOW AND version.archived = false ORDER BY version.reference_date";

    public List<Version> getActiveVersion(Integer projectId, Date startDate,
            Date reverseBufferDate);

    public String getVersionAfterReferenceDate_ARGS = "project_id, reference_date";

    /**
     * Has an inclusive lower bound only: it returns versions with a reference date on or after the
     * given date.
     */
    public String getVersionAfterReferenceDate_QUERY = "project_id = /*project_id*/1 AND reference_date >= /*reference_date*/NOW ORDER BY version.ID";

    public List<Version> getVersionAfterReferenceDate(Integer project_id,
            Date referenceDate);

    public String getCurrentVersion_ARGS = "project_id, current_date";

	/**
	 * current_date is bound twice, so one date both caps the start date and sets the floor for the
	 * reference date. A version with a null start or reference date fails these SQL comparisons
	 * and is left out.
	 */
	public String getCurrentVersion_QUERY = "project_id = /*project_id*/1 AND start_date <= /*current_date*/NOW AND reference_date >= /*current_date*/NOW ORDER BY version.ID";

	public List<Version> getCurrentVersion(Integer projectId, Date currentDate);

    /**
     * Sorts by name, and id breaks ties between versions with equal names.
     */
    public String findByConditionOrderByName_QUERY = "version.ID IN /*versionIdList*/(1, 2) ORDER BY version.Name,version.ID";

    public List<Version> findByConditionOrderByName(Integer[] versionIdList);

}
