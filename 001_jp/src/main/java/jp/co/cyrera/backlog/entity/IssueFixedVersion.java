/*
 * Same shape as IssueAffectedVersion, but bound to the issue_fixedversion table, with other
 * behaviour from AbstractIssueVersion.
 */
package jp.co.cyrera.backlog.entity;

/**
 * 課題-対象バージョン関連
 */
public class IssueFixedVersion extends AbstractIssueVersion {

    private static final long serialVersionUID = -4452359654984767806L;

    public static final String TABLE = "issue_fixedversion";

}
