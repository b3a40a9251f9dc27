/*
 * Issue-link entity that only adds its table name to the inherited fields.
 */
package jp.co.cyrera.backlog.entity;

/**
 * 課題-リビジョン関連。link_id はリビジョン(revision)のID。
 */
public class IssueRevision extends AbstractIssueLink {

	private static final long serialVersionUID = 1L;

	public static final String TABLE = "issue_revision";


}
