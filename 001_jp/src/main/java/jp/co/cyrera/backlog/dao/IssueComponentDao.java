/*
 * Extends AbstractIssueLinkDao and supplies ordering and delete statements for the issue_component
 * link table, plus a read for several issues and a delete by component.
 */
package jp.co.cyrera.backlog.dao;

import java.util.List;

import jp.co.cyrera.backlog.entity.IssueComponent;

public interface IssueComponentDao extends AbstractIssueLinkDao {

  static final Class<?> BEAN = IssueComponent.class;

  static final String findByissueId_QUERY = "ORDER BY component.name";

  static final String deleteByKey_SQL =
      "delete from issue_component where issue_id=/*issueId*/1 AND link_id=/*linkId*/1";

  static final String deleteByIssueId_SQL =
      "delete from issue_component where issue_id=/*issueId*/1";

  java.util.List<IssueComponent> findByIssueIds(List<Integer> issueIds);

  static final String deleteByVersionId_ARGS = "componentId";

  /**
   * link_id holds the component ID here, so this removes that component from every issue linked to
   * it.
   */
  static final String deleteByVersionId_SQL =
      "delete from issue_component where link_id=/*componentId*/1";

  public void deleteByVersionId(Integer componentId);
}
