/*
 * Declares a single insert for issue revision rows, with no reads.
 */
package jp.co.cyrera.backlog.dao;

import jp.co.cyrera.backlog.entity.IssueRevision;

public interface IssueRevisionDao {

    public static final Class<?> BEAN = IssueRevision.class;

    public void insert(IssueRevision issueRevision);

}
