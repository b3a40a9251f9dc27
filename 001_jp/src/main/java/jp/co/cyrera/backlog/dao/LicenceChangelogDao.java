/*
 * Records licence changes per space and reads back the latest one, either overall or among given
 * licence types.
 */
package jp.co.cyrera.backlog.dao;

import java.util.List;

import jp.co.cyrera.backlog.entity.LicenceChangelog;

/**
 * ライセンス変更ログDAO
 */
public interface LicenceChangelogDao {
	public static final Class<?> BEAN = LicenceChangelog.class;

	public void insert(LicenceChangelog licenceChangelog);

	/**
	 * The plain ? placeholder is bound to the only argument, spaceId. The row with the latest
	 * changed_on is returned.
	 */
	public static final String getLastChangelog_QUERY = "space_id = ? ORDER BY changed_on DESC LIMIT 1";

	public LicenceChangelog getLastChangelog(Integer spaceId);

	public static final String getLastChangeLogTypeIdIn_ARGS = "spaceId, ids";
	/**
	 * This is full SQL rather than a where clause. The ids list fills the IN clause, and the
	 * newest matching change by changed_on is returned.
	 */
	public static final String getLastChangeLogTypeIdIn_SQL = "SELECT * FROM licence_changelog WHERE space_id = /*spaceId*/1 AND licence_type_id IN /*ids*/(1, 2) ORDER BY changed_on DESC LIMIT 1";

	public LicenceChangelog getLastChangeLogTypeIdIn(Integer spaceId, List<Integer> ids);
}
