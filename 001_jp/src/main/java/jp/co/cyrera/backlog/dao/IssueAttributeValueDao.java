/*
 * Declares writes for IssueAttributeValue rows and reads by attribute ID, by one issue or by
 * several issues. The issue-based conditions filter on issueAttribute.issue_id, so they reach the
 * issue through the attribute that each value belongs to.
 */
package jp.co.cyrera.backlog.dao;

import java.util.List;

import jp.co.cyrera.backlog.entity.IssueAttributeValue;

public interface IssueAttributeValueDao {

  static final Class<?> BEAN = IssueAttributeValue.class;

  void insert(IssueAttributeValue issueAttributeValue);

  void delete(IssueAttributeValue issueAttributeValue);

  void update(IssueAttributeValue issueAttributeValue);

  static final String findByIssueAttributeId_ARGS = "issueAttributeId";

  static final String findByIssueAttributeId_QUERY =
      "issue_attribute_id=/*issueAttributeId*/1 ORDER BY id";

  List<IssueAttributeValue> findByIssueAttributeId(int issueAttributeId);

  static final String findByIssueId_ARGS = "issueId";

  static final String findByIssueId_QUERY =
      "issueAttribute.issue_id=/*issueId*/1 ORDER BY issue_attribute_id";

  List<IssueAttributeValue> findByIssueId(int issueId);

  static final String findByIssueIds_ARGS = "issueIds";

  /**
   * Ordering by issue first and attribute second keeps each issue's values together. For example,
   * issue IDs 7 and 3 return all values of issue 3, then all values of issue 7.
   */
  static final String findByIssueIds_QUERY =
      "issueAttribute.issue_id IN /*issueIds*/(1,2) ORDER BY "
      + "issueAttribute.issue_id, issue_attribute_id";

  List<IssueAttributeValue> findByIssueIds(List<Integer> issueIds);

  static final String getTextAttributeValues_ARGS = "issueId";

  /**
   * Only values whose text column is set are returned, and values without text are left out.
   */
  static final String getTextAttributeValues_QUERY =
      "issueAttribute.issue_id=/*issueId*/1 AND text IS NOT NULL ORDER BY issue_attribute_id";

  List<IssueAttributeValue> getTextAttributeValues(int issueId);

}
