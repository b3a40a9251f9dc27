/*
 * Declares insert, update and delete for licence change requests, plus two per-space lookups from
 * a date onward: a downgrade request, whose SQL is in a file, and a close request.
 */
package jp.co.cyrera.backlog.dao;

import java.util.Date;

import jp.co.cyrera.backlog.entity.LicenceChangeRequest;

public interface LicenceChangeRequestDao {
	public static final Class<?> BEAN = LicenceChangeRequest.class;

	public void insert(LicenceChangeRequest licenceChangeRequest);

	public void delete(LicenceChangeRequest licenceChangeRequest);

	public void update(LicenceChangeRequest licenceChangeRequest);

	public static final String getDowngradeRequest_ARGS = "spaceId,date";
	public static final String getDowngradeRequest_SQL_FILE = null;
	public LicenceChangeRequest getDowngradeRequest(Integer spaceId, Date date);

	public static final String getCloseRequest_ARGS = "spaceId,date";
	/**
	 * Matches close requests whose changed_on is on or after date. limit 1 returns a single row
	 * even when several match.
	 */
	public static final String getCloseRequest_QUERY = "space_id=/*spaceId*/1 AND changed_on >= /*date*/'2011-11-30' AND close = true limit 1";
	public LicenceChangeRequest getCloseRequest(Integer spaceId, Date date);
}
