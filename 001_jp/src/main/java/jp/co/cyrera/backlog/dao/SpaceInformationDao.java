/*
 * Inserts, updates, deletes and reads a space's information record, found by space id.
 */
package jp.co.cyrera.backlog.dao;

import jp.co.cyrera.backlog.entity.SpaceInformation;

public interface SpaceInformationDao {

    public static final Class<?> BEAN = SpaceInformation.class;

    /**
     * The spaceId argument binds under the snake-case name space_id.
     */
    public static final String findBySpaceId_ARGS = "space_id";

    void insert(SpaceInformation spaceInformation);

    void delete(SpaceInformation spaceInformation);

    void update(SpaceInformation spaceInformation);

    SpaceInformation findBySpaceId(Integer spaceId);
}
