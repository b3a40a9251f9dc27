/*
 * Appends contact change-log entries for a space and reads back the most recent one.
 */
package jp.co.cyrera.backlog.dao;

import jp.co.cyrera.backlog.entity.SpaceContactChangelog;

public interface SpaceContactChangelogDao {

    public static final Class<?> BEAN = SpaceContactChangelog.class;

    /**
     * The ? binds spaceId positionally; sorting by changed_on DESC with LIMIT 1 returns only the
     * latest entry.
     */
    public static final String getLastChangelog_QUERY = "space_id = ? ORDER BY changed_on DESC LIMIT 1";

    void insert(SpaceContactChangelog spaceContactChangelog);

    SpaceContactChangelog getLastChangelog(Integer spaceId);

}
