/*
 * Maps the issue_affectedversion table; apart from the table name and serial id, its behaviour
 * comes from AbstractIssueVersion.
 */
package jp.co.cyrera.backlog.entity;

/**
 * 課題-発生バージョン関連
 */
public class IssueAffectedVersion extends AbstractIssueVersion {

    private static final long serialVersionUID = -4452359654984767806L;

    public static final String TABLE = "issue_affectedversion";

}
