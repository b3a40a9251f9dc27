/*
 * Declares writes for IssueMultiUpdateTransaction rows and reads by id or by mail_sent flag.
 */
package jp.co.cyrera.backlog.dao;

import java.util.List;

import jp.co.cyrera.backlog.entity.IssueMultiUpdateTransaction;

public interface IssueMultiUpdateTransactionDao {

  static final Class<?> BEAN = IssueMultiUpdateTransaction.class;

  void insert(IssueMultiUpdateTransaction issueMultiUpdateTransaction);

  void delete(IssueMultiUpdateTransaction issueMultiUpdateTransaction);

  void update(IssueMultiUpdateTransaction issueMultiUpdateTransaction);

  static final String findById_ARGS = "id";

  IssueMultiUpdateTransaction findById(Long id);

  static final String findByMailSent_ARGS = "mail_sent,limit";

  /**
   * limit caps how many transactions one call returns, so a caller receives at most that many rows
   * that match mail_sent.
   */
  List<IssueMultiUpdateTransaction> findByMailSent(Boolean mail_sent, Long limit);
}
