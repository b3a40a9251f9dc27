/*
 * Extends AbstractIssueLinkDao and supplies ordering and delete statements for the
 * issue_affectedversion table, plus a read for several issues and a delete by version.
 */
package jp.co.cyrera.backlog.dao;

import java.util.List;

import jp.co.cyrera.backlog.entity.IssueAffectedVersion;

public interface IssueAffectedVersionDao extends AbstractIssueLinkDao {

  static final Class<?> BEAN = IssueAffectedVersion.class;

  static final String findByissueId_QUERY = "ORDER BY version.name";


  /**
   * Removes one link, matched on both issue_id and link_id, while deleteByIssueId_SQL drops every
   * link of the issue.
   */
  static final String deleteByKey_SQL = "delete from issue_affectedversion "
                                        + "where issue_id=/*issueId*/1 AND link_id=/*linkId*/1";

  static final String deleteByIssueId_SQL =
      "delete from issue_affectedversion where issue_id=/*issueId*/1";

  java.util.List<IssueAffectedVersion> findByIssueIds(List<Integer> issueIds);

  static final String deleteByVersionId_ARGS = "versionId";

  /**
   * link_id holds the version ID here, so this removes the version from every issue that lists it.
   */
  static final String deleteByVersionId_SQL = "delete from issue_affectedversion "
                                              + "where link_id=/*versionId*/1";

  void deleteByVersionId(Integer versionId);

}
