/*
 * Declares insert, delete and a per-issue lookup for links between issues and shared files.
 */
package jp.co.cyrera.backlog.dao;

import java.util.List;

import jp.co.cyrera.backlog.entity.IssueSharedFileLink;

public interface IssueSharedFileLinkDao {

	Class<?> BEAN = IssueSharedFileLink.class;

	void insert(IssueSharedFileLink entity);

	void delete(IssueSharedFileLink entity);

	String findByIssueId_ARGS = "issue_id";
	/**
	 * Only ordering is given, so the issue_id filter comes from the ARGS name and links return in
	 * id order.
	 */
	String findByIssueId_QUERY = "order by id";

	List<IssueSharedFileLink> findByIssueId(Integer issueId);

}
