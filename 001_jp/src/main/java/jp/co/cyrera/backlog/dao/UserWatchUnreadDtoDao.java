/*
 * Declares one query returning a list of UserWatchUnreadDto rows for a user id, with the argument
 * bound under the name user_id.
 */
package jp.co.cyrera.backlog.dao;

import java.util.List;

import jp.co.cyrera.backlog.dto.UserWatchUnreadDto;

public interface UserWatchUnreadDtoDao {
	
	Class<?> BEAN = UserWatchUnreadDto.class;
	
	String findByUserId_ARGS = "user_id";
	
	List<UserWatchUnreadDto> findByUserId(Integer userId);

}
