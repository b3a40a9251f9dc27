/*
 * Looks up reserved space keys, either one by exact key or all entries flagged as regular
 * expressions.
 */
package jp.co.cyrera.backlog.dao;

import java.util.List;

import jp.co.cyrera.backlog.entity.ReservedSpaceKey;

public interface ReservedSpaceKeyDao {

    public static final Class<?> BEAN = ReservedSpaceKey.class;

    public static final String findBySpaceKey_ARGS = "space_key";

    /**
     * Fixed clause with no binds: the rows flagged is_regexp, sorted by space_key so the order
     * stays the same.
     */
    public static final String findRegexp_QUERY = "is_regexp = TRUE ORDER BY space_key";

    ReservedSpaceKey findBySpaceKey(String spaceKey);

    List<ReservedSpaceKey> findRegexp();

}
