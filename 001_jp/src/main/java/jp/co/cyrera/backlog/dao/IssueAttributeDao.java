/*
 * Declares writes for IssueAttribute rows, reads of them by issue or by attribute, and a delete of
 * every attribute row for an issue.
 */
package jp.co.cyrera.backlog.dao;

import java.util.List;

import jp.co.cyrera.backlog.entity.IssueAttribute;

public interface IssueAttributeDao {

  static final Class<?> BEAN = IssueAttribute.class;

  void insert(IssueAttribute issueAttribute);

  void delete(IssueAttribute issueAttribute);

  void update(IssueAttribute issueAttribute);

  /**
   * issueに紐づくIssueAttributeの一覧を取得する.
   *
   * @param issueId
   *     issueId
   * @return 指定したissueId内のIssueAttributeList
   */
  static final String findIssueAttributes_ARGS = "issueId";

  /**
   * No literal follows the issueId placeholder, and rows come back in id order.
   */
  static final String findIssueAttributes_QUERY = "issue_id=/*issueId*/ ORDER BY id";

  /**
   * Takes a primitive int, so passing a null Integer throws a NullPointerException at the call
   * site during unboxing.
   */
  List<IssueAttribute> findIssueAttributes(int issueId);

  static final String deleteByIssueId_ARGS = "issueId";

  static final String deleteByIssueId_SQL_FILE = null;

  void deleteByIssueId(Integer issueId);

  static final String findByAttributeId_ARGS = "attributeId";

  static final String findByAttributeId_SQL_FILE = null;

  List<IssueAttribute> findByAttributeId(Integer attributeId);

}
