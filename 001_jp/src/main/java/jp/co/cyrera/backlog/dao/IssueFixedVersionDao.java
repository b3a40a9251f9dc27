/*
 * Extends AbstractIssueLinkDao and supplies ordering and delete statements for the
 * issue_fixedversion link table, plus a read for several issues and a delete by version.
 */
package jp.co.cyrera.backlog.dao;

import java.util.List;

import jp.co.cyrera.backlog.entity.IssueFixedVersion;

public interface IssueFixedVersionDao extends AbstractIssueLinkDao {

  static final Class<?> BEAN = IssueFixedVersion.class;

  /**
   * The links for one issue come back sorted by version name.
   */
  static final String findByissueId_QUERY = "ORDER BY version.name";

  static final String deleteByKey_SQL =
      "delete from issue_fixedversion where issue_id=/*issueId*/1 AND link_id=/*linkId*/1";

  static final String deleteByIssueId_SQL =
      "delete from issue_fixedversion where issue_id=/*issueId*/1";

  /**
   * get IssueFixedVersion list refer to issueIds and database records
   *
   * @param issueIds
   *     issueIds
   * @return IssueFixedVersion list
   */
  java.util.List<IssueFixedVersion> findByIssueIds(List<Integer> issueIds);

  static final String deleteByVersionId_ARGS = "versionId";

  /**
   * link_id holds the version ID, so this deletes every issue's link to the given version.
   */
  static final String deleteByVersionId_SQL =
      "delete from issue_fixedversion where link_id=/*versionId*/1";

  void deleteByVersionId(Integer versionId);

}
