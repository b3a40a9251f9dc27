/*
 * Declares status lookups by id, by name, or as a full list, and per project the default status,
 * the closed status, and the not-closed statuses as an array.
 */
package jp.co.cyrera.backlog.service;

import java.util.List;

import jp.co.cyrera.backlog.entity.Status;

public interface StatusService {

	public Status getStatus(Integer statusId);

	public List<Status> getStatuses();

	public Status getDefaultStatus(Integer projectId);

	public Status getStatusByName(String name);

	public Status getClosedStatus(Integer projectId);

	public Status[] getNotClosedStatus(Integer projectId);
}
