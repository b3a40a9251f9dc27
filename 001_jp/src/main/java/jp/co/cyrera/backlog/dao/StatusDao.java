/*
 * Maintains the status master rows: bean-driven writes, lookup by id or label, and list and
 * single-row reads whose filters and order come from the QUERY tails.
 */
package jp.co.cyrera.backlog.dao;

import java.util.List;

import jp.co.cyrera.backlog.entity.Status;

public abstract interface StatusDao
{
	public static final Class<?> BEAN = Status.class;

	public static final String getStatus_ARGS = "id";
	/**
	 * Row id 0 is left out of the full list, which is ordered by DISPLAY_ORDER with id breaking
	 * ties.
	 */
	public static final String getAllStatuses_QUERY = "ID<>0 ORDER BY DISPLAY_ORDER,ID";
	public static final String getStatusByLabel_ARGS = "label";
	/**
	 * Unlike getAllStatuses, the first and last lookups pick by raw id alone and do not exclude a
	 * row with id 0.
	 */
	public static final String getFirstStatus_QUERY = "ORDER BY id LIMIT 1";
	public static final String getLastStatus_QUERY = "ORDER BY id DESC LIMIT 1";

	public abstract void insert(Status status);

	public abstract void delete(Status status);

	public abstract void update(Status status);

	public abstract Status getStatus(Integer id);

	public abstract List<Status> getAllStatuses();

	public abstract Status getStatusByLabel(String label);

	public abstract Status getFirstStatus();

	public abstract Status getLastStatus();
}
