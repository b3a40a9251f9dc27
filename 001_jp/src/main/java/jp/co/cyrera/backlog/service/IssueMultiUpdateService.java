/*
 * Declares the operations on IssueMultiUpdateTransaction records and on the IssueMultiUpdateLog
 * entries tied to a transaction's Long id. A transaction is created from an Integer space id and a
 * request JSON string. IssueService declares methods with matching parameter and return types for
 * creating, fetching and finding these transactions.
 */
package jp.co.cyrera.backlog.service;

import java.util.List;

import jp.co.cyrera.backlog.entity.Comment;
import jp.co.cyrera.backlog.entity.IssueMultiUpdateLog;
import jp.co.cyrera.backlog.entity.IssueMultiUpdateTransaction;

public interface IssueMultiUpdateService {

    public IssueMultiUpdateTransaction createTransaction(Integer spaceId, String requestJson);

    public IssueMultiUpdateTransaction getTransaction(Long transactionId);

    public void updateTransaction(IssueMultiUpdateTransaction transaction);

    /**
     * Returns a boolean, unlike IssueService.addUpdateLog, which returns void. result is a boxed
     * Boolean here, so null fits this signature.
     */
    public boolean addUpdateLog(Long transactionId, Integer issueId, Comment updatedComment, Boolean result);

    public List<IssueMultiUpdateLog> getUpdateLogList(Long transactionId);

    public List<IssueMultiUpdateTransaction> findTransactionByMailSent(Boolean mailSent);

    public void deleteTransaction(IssueMultiUpdateTransaction issueMultiUpdateTransaction);

}
