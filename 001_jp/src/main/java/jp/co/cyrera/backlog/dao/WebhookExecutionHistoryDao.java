/*
 * Declares data access for webhook execution history: whole-entity insert, update and delete, a
 * single lookup that needs both a project id and a history id, a paged list per project taking
 * offset and limit, and a total count for that project to go with the paging.
 */
package jp.co.cyrera.backlog.dao;

import java.util.List;

import jp.co.cyrera.backlog.entity.WebhookExecutionHistory;

public interface WebhookExecutionHistoryDao {

	public final Class<?> BEAN = WebhookExecutionHistory.class;

	public void insert(WebhookExecutionHistory history);

	public void delete(WebhookExecutionHistory history);

	public void update(WebhookExecutionHistory history);

	public String findById_ARGS = "projectId, historyId";
	public WebhookExecutionHistory findById(Integer projectId, Integer historyId);
	
	public String findByProjectId_ARGS = "projectId, offset, limit";
	public List<WebhookExecutionHistory> findByProjectId(Integer projectId, Integer offset, Integer limit);
	
	public String countByProjectId_ARGS = "projectId";
	public long countByProjectId(Integer projectId);
	
}
