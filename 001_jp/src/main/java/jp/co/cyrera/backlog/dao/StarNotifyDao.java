/*
 * Reads, adds and batch-deletes star notification rows through S2Dao. deleteBatchByAwardId binds
 * its id list and cut-off timestamp by the names in its ARGS constant.
 */
package jp.co.cyrera.backlog.dao;

import java.sql.Timestamp;
import java.util.List;

import jp.co.cyrera.backlog.entity.StarNotify;

public abstract interface StarNotifyDao
{
	public static final Class<?> BEAN = StarNotify.class;

	public static final String deleteBatchByAwardId_ARGS = "starIds, before";

	public abstract List<StarNotify> findAll();

	public abstract void insert(StarNotify starNotify);

	public abstract void deleteBatchByAwardId(List<Integer> starIds, Timestamp before);
}
