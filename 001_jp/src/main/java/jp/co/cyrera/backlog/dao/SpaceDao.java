/*
 * Persists spaces and finds one by id, key or owner, all spaces whose mail address matches, or
 * every space ordered by id.
 */
package jp.co.cyrera.backlog.dao;

import java.util.List;

import jp.co.cyrera.backlog.entity.Space;

public interface SpaceDao {

    public static final Class<?> BEAN = Space.class;

    public static final String getSpace_ARGS = "id";

    public static final String getSpaceByKey_ARGS = "space_key";

    /**
     * No WHERE clause, only ORDER BY, so getSpaces returns every space sorted by id.
     */
    public static final String getSpaces_QUERY = "ORDER BY id";

    public static final String getSpaceByOwnerId_ARGS = "owner_id";

    public static final String getSpaceByMailAddress_ARGS = "mailAddress";

    void insert(Space user);

    void delete(Space user);

    void update(Space user);

    Space getSpace(Integer id);

    Space getSpaceByKey(String key);

    List<Space> getSpaces();

    Space getSpaceByOwnerId(Integer ownerId);

    /**
     * Returns a list because more than one space can match the same mail address.
     */
    List<Space> getSpaceByMailAddress(String mailAddress);
}
