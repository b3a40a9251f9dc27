/*
 * Lists the users of a space whose disabled column is 0, as SimpleUserDto rows sorted by name.
 */
package jp.co.cyrera.backlog.dao;

import java.util.List;

import jp.co.cyrera.backlog.dto.SimpleUserDto;

public interface SimpleUserDao {

    public static final Class<?> BEAN = SimpleUserDto.class;

    public static final String getAvailableUsers_ARGS = "space_id";

    /**
     * Users with disabled other than 0 are left out; the 1 after the bind is only a test value.
     */
    public static final String getAvailableUsers_QUERY = "space_id=/*space_id*/1 AND disabled = 0 ORDER BY name";

    List<SimpleUserDto> getAvailableUsers(Integer spaceId);

}
