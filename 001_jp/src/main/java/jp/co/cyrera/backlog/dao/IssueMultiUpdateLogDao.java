/*
 * Inserts IssueMultiUpdateLog rows and reads them by id, by transaction, or by transaction and
 * result flag.
 */
package jp.co.cyrera.backlog.dao;

import java.util.List;

import jp.co.cyrera.backlog.entity.IssueMultiUpdateLog;

public interface IssueMultiUpdateLogDao {

  static final Class<?> BEAN = IssueMultiUpdateLog.class;

  void insert(IssueMultiUpdateLog issueMultiUpdateLog);

  static final String findById_ARGS = "id";

  IssueMultiUpdateLog findById(Long id);

  static final String findByTransactionID_ARGS = "tx_id";

  List<IssueMultiUpdateLog> findByTransactionId(Long id);

  static final String findByResult_ARGS = "tx_id, result";

  /**
   * Narrows one transaction's entries to those whose Boolean result equals the given value.
   */
  List<IssueMultiUpdateLog> findByResult(Long tx_id, Boolean result);
}
