/*
 * Declares the workflow of a work item: creating it, listing the statuses it may move to,
 * switching its status by action ID, changing its owner and reading its step history.
 */
package jp.co.cyrera.backlog.service;

import java.util.List;

import jp.co.cyrera.backlog.entity.Status;
import jp.co.cyrera.trickle.resource.Step;

public interface WorkFlowService {

	public Integer createWorkItem(Integer workItemId);

	public List<Status> getAvailableStatuses(Integer workItemId);

	public Integer switchStatus(Integer workItemId, Integer actionId);

	public void changeOwner(Integer workItemId, Integer userId);

	public Step[] getHistory(Integer workItemId);

	public String getStatusLabel(Integer statusId);

	public Integer getTransitionId(Integer workItemId, Integer statusId);
}
