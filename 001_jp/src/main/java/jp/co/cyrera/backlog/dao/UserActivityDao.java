/*
 * Fetches up to num activity entries for a user before priorTo, filtered by the viewer's project
 * ids and developer flag.
 */
package jp.co.cyrera.backlog.dao;

import java.util.Date;
import java.util.List;

import jp.co.cyrera.backlog.dto.UserActivity;

public abstract interface UserActivityDao
{
	public static final Class<?> BEAN = UserActivity.class;

	public static final String getLatest_ARGS = "userId,priorTo,num,viewerProjectIds,viewerIsDeveloper";

	public abstract List<UserActivity> getLatest(Integer userId, Date priorTo, int num, Integer[] viewerProjectIds, boolean viewerIsDeveloper);
}
