/*
 * Stores saved issue filters for users: it lists them by user, by user in update order or by user
 * and project, and creates, updates and deletes them. getConditionByFilterId turns a stored filter
 * into a FindIssueCondition ready for searching.
 */
package jp.co.cyrera.backlog.service;

import java.util.List;

import jp.co.cyrera.backlog.dto.FindIssueCondition;
import jp.co.cyrera.backlog.entity.IssueFilterCondition;

public interface IssueFilterConditionService {

	public List<IssueFilterCondition> findByUserId(Integer userId);

	public List<IssueFilterCondition> findByUserIdOrderByUpdated(Integer userId);

	/**
	 * The first parameter is a user id despite the method name.
	 */
	public List<IssueFilterCondition> findByProjectId(Integer userId, Integer projectId);

	public void createIssueFilterCondition(IssueFilterCondition filter);
	
	public void deleteIssueFilterCondition(IssueFilterCondition issueFilterCondition);

	public void deleteById(Integer filterId, Integer userId);

	public void deleteByUserProjectId(Integer userId, Integer projectId);

	/**
	 * Lookups and deletes by filter id also take the user id.
	 */
	public IssueFilterCondition getByFilterId(Integer filterId, Integer userId);

	public void updateIssueFilterCondtion(IssueFilterCondition issueFilterCondition);

	public FindIssueCondition getConditionByFilterId(Integer filterId, Integer userId);


}
