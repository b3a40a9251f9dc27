/*
 * Data access contract for issue links: insert a link, list the links of an issue, and delete
 * either one issue/link pair or every link of an issue. The _ARGS constants name the parameters.
 */
package jp.co.cyrera.backlog.dao;

import java.util.List;

import jp.co.cyrera.backlog.entity.AbstractIssueLink;

public interface AbstractIssueLinkDao {

    final String findByissueId_ARGS = "issue_id";

    final String deleteByKey_ARGS = "issueId, linkId";

    final String deleteByIssueId_ARGS = "issueId";

    public void insert(AbstractIssueLink abstractIssueLink);

    public List<AbstractIssueLink> findByIssueId(Integer issueId);

    public void deleteByKey(Integer issueId, Integer linkId);

    public void deleteByIssueId(Integer issueId);
}
