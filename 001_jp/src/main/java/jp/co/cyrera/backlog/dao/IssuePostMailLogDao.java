/*
 * Declares data access for mail-posting log entries: insert one, fetch one by id, and list a
 * project's entries newest first, optionally only from a recent window. Each QUERY constant is a
 * where clause whose bind comments use the parameter names given in the matching ARGS constant.
 */
package jp.co.cyrera.backlog.dao;

import java.util.List;

import jp.co.cyrera.backlog.dto.FindIssuePostMailLogCondition;
import jp.co.cyrera.backlog.entity.IssuePostMailLog;

public interface IssuePostMailLogDao {

	public static final Class<?> BEAN = IssuePostMailLog.class;

	public void insert(IssuePostMailLog entity);

	public static final String getById_ARGS = "id";

	public static final String getById_QUERY = "issue_post_mail_log.id=/*id*/1";

	public IssuePostMailLog getById(Integer id);

	public static final String findByCondition_ARGS = "condition";

	/**
	 * The IF block adds the created lower bound, bound from condition.thresholdDate, only when
	 * condition.limitDays is non-null. Without it every entry of the project is returned, always
	 * ordered by created descending.
	 */
	public static final String findByCondition_QUERY = "issue_post_mail_log.project_id=/*condition.projectId*/1/*IF condition.limitDays != null*/ AND issue_post_mail_log.created >= /*condition.thresholdDate*/'2013-12-27 00:00:00' /*END*/ ORDER BY issue_post_mail_log.created DESC";

	public List<IssuePostMailLog> findByCondition(FindIssuePostMailLogCondition condition);
}
