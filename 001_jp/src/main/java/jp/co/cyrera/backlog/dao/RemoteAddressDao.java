/*
 * Inserts, bulk-deletes and reads back a space's remote addresses.
 */
package jp.co.cyrera.backlog.dao;

import java.util.List;

import jp.co.cyrera.backlog.entity.RemoteAddress;

public interface RemoteAddressDao {

    public static final Class<?> BEAN = RemoteAddress.class;

    public static final String deleteBySpaceId_ARGS = "spaceId";

    public static final String getRemoteAddressBySpaceId_ARGS = "space_id";

    /**
     * Rows for one space come back ordered by id; the 1 after the bind is only a test value.
     */
    public static final String getRemoteAddressBySpaceId_QUERY = "space_id = /*space_id*/1 ORDER BY id";

    void insert(RemoteAddress bean);

    void deleteBySpaceId(Integer spaceId);

    public List<RemoteAddress> getRemoteAddressBySpaceId(Integer spaceId);
}
