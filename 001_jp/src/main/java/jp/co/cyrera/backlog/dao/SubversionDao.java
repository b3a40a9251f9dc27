/*
 * Stores per-project Subversion settings. findByProjectId returns a single entity.
 * findByProjectIds binds an Integer array under the name projectIds for multi-project lookups.
 */
package jp.co.cyrera.backlog.dao;

import java.util.List;

import jp.co.cyrera.backlog.entity.Subversion;

public abstract interface SubversionDao
{
	public static final Class<?> BEAN = Subversion.class;

	public static final String findByProjectId_ARGS = "project_id";
	public static final String findByProjectIds_ARGS = "projectIds";

	public abstract void insert(Subversion subversion);

	public abstract void delete(Subversion subversion);

	public abstract void update(Subversion subversion);

	public abstract Subversion findByProjectId(Integer projectId);

	public abstract List<Subversion> findByProjectIds(Integer[] projectIds);
}
