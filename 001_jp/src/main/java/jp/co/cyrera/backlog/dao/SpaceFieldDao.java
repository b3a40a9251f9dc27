/*
 * Inserts space fields and deletes all fields of one space in a single statement.
 */
package jp.co.cyrera.backlog.dao;

import jp.co.cyrera.backlog.entity.SpaceField;

public interface SpaceFieldDao {

    public static final Class<?> BEAN = SpaceField.class;

    /**
     * The ? binds spaceId positionally and removes every field row of that space.
     */
    public static final String deleteBySpaceId_SQL = "DELETE FROM space_field WHERE space_id = ?";

    void insert(SpaceField group);

    void deleteBySpaceId(Integer spaceId);

}
