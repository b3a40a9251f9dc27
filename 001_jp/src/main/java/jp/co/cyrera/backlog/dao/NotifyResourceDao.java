/*
 * Stores resources attached to project activity notifications: insert, update and delete, lookups
 * by id or by one or more notification ids, a LIKE search on the resource text, and marking a
 * resource as read.
 */
package jp.co.cyrera.backlog.dao;

import java.util.List;

import jp.co.cyrera.backlog.entity.NotifyResource;

public interface NotifyResourceDao {

	public static final Class<?> BEAN = NotifyResource.class;

    public static final String findById_ARGS = "id";
    public NotifyResource findById(Long id);

	public void insert(NotifyResource entity);

	public void update(NotifyResource entity);

	public void delete(NotifyResource entity);

    public static final String findByProjectActivityNotifyId_ARGS = "id";
    /**
     * The ARGS name id binds the projectActivityNotifyId argument. A single object is returned, so
     * one resource per notification is expected.
     */
    public static final String findByProjectActivityNotifyId_QUERY = "project_activity_notify_id = /*id*/1";
	public NotifyResource findByProjectActivityNotifyId(Long projectActivityNotifyId);

	public static final String findByResource_ARGS = "resourceQuery";
	/**
	 * The argument is used directly as a LIKE pattern, so callers add the % wildcard themselves,
	 * such as a prefix ending in %. Results are ordered by id.
	 */
	public static final String findByResource_QUERY = "resource like /*resourceQuery*/'comment-1-1-%' order by id";
    public List<NotifyResource> findByResource(String resourceQuery);

    public static final String updateResourceToRead_ARGS = "id";
	public void updateResourceToRead(Long id);

	public static final String findByProjectActivityNotifyIds_ARGS = "ids";
	/**
	 * Takes an array of notification ids and returns their resources together in one list.
	 */
	public List<NotifyResource> findByProjectActivityNotifyIds(Long[] ids);
}
