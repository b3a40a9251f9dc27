/*
 * Declares access to mail sources of mail-posting logs: one file-based statement writes source
 * data tied to a job queue entry, and a lookup fetches the source row of one log.
 */
package jp.co.cyrera.backlog.dao;

import java.util.Date;

import jp.co.cyrera.backlog.entity.IssuePostMailSource;

public interface IssuePostMailSourceDao {

	public static final Class<?> BEAN = IssuePostMailSource.class;

	public static final String insertCopyJobBlobParameter_ARGS = "issuePostMailLogId,created,jobQueueId,charset";
	public static final String insertCopyJobBlobParameter_SQL_FILE = null;

	/**
	 * Returns an int row count, and its arguments bind in the ARGS order issuePostMailLogId,
	 * created, jobQueueId, charset.
	 */
	public int insertCopyJobBlobParameter(Integer issuePostMailLogId, Date created, Long jobQueueId, String charset);

	public static final String getByIssuePostMailLogIdWithoutMailSource_ARGS = "issuePostMailLogId";
	public static final String getByIssuePostMailLogIdWithoutMailSource_QUERY = "issue_post_mail_log_id=/*issuePostMailLogId*/1";

	public IssuePostMailSource getByIssuePostMailLogIdWithoutMailSource(Integer issuePostMailLogId);
}
