/*
 * Inserts, updates and reads a space's contact record, found by space id.
 */
package jp.co.cyrera.backlog.dao;

import jp.co.cyrera.backlog.entity.SpaceContact;

public interface SpaceContactDao {

    public static final Class<?> BEAN = SpaceContact.class;

    /**
     * The spaceId argument binds under the snake-case name space_id.
     */
    public static final String findBySpaceId_ARGS = "space_id";

    void insert(SpaceContact spaceContact);

    void update(SpaceContact spaceContact);

    SpaceContact findBySpaceId(Integer spaceId);

}
