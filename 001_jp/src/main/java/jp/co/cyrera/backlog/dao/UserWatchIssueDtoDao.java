/*
 * Declares one read-only query that returns the UserWatchIssueDto list for a single user id.
 */
package jp.co.cyrera.backlog.dao;

import java.util.List;

import jp.co.cyrera.backlog.dto.UserWatchIssueDto;

public interface UserWatchIssueDtoDao {
	
	Class<?> BEAN = UserWatchIssueDto.class;
	
	String findByUserId_ARGS = "user_id";
	
	List<UserWatchIssueDto> findByUserId(Integer userId);

}
