/*
 * Declares data access for webhooks: whole-entity insert, update and delete, a lookup of one
 * webhook by id, and a list of all webhooks that belong to a project id.
 */
package jp.co.cyrera.backlog.dao;

import java.util.List;

import jp.co.cyrera.backlog.entity.Webhook;

public interface WebhookDao {

	public final Class<?> BEAN = Webhook.class;

	public void insert(Webhook webhook);

	public void delete(Webhook webhook);

	public void update(Webhook webhook);

    public String find_ARGS = "id";
    public String find_QUERY = "webhook.ID = /*id*/''";
	public Webhook find(Integer id);
	
    public String findByProjectId_ARGS = "projectId";
    public String findByProjectId_QUERY = "webhook.PROJECT_ID = /*projectId*/1";
	public List<Webhook> findByProjectId(Integer projectId);
}
