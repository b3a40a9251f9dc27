/*
 * Declares insert, update and delete for DefaultIssueType rows, plus one read that lists them for
 * a language, with the lang parameter bound under the upper-case name LANG.
 */
package jp.co.cyrera.backlog.dao;

import java.util.List;

import jp.co.cyrera.backlog.entity.DefaultIssueType;

public interface DefaultIssueTypeDao {

  public static final Class<?> BEAN = DefaultIssueType.class;

  void insert(DefaultIssueType defaultIssueType);

  void delete(DefaultIssueType defaultIssueType);

  void update(DefaultIssueType defaultIssueType);

  public static final String getIssueTypes_ARGS = "LANG";

  List<DefaultIssueType> getIssueTypes(String lang);

}
