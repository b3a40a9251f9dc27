/*
 * Records a bulk issue update as a transaction row and one log row per processed issue. The
 * transaction row holds the request JSON and a mail-sent flag. A new transaction starts with the
 * flag false. addUpdateLog writes entries only while the flag is still false, so logging stops
 * once the flag is set through updateTransaction. Transactions can be listed by flag, at most 100
 * per call.
 */
package jp.co.cyrera.backlog.service.impl;

import java.util.List;

import jp.co.cyrera.backlog.dao.IssueMultiUpdateLogDao;
import jp.co.cyrera.backlog.dao.IssueMultiUpdateTransactionDao;
import jp.co.cyrera.backlog.entity.Comment;
import jp.co.cyrera.backlog.entity.IssueMultiUpdateLog;
import jp.co.cyrera.backlog.entity.IssueMultiUpdateTransaction;
import jp.co.cyrera.backlog.service.IssueMultiUpdateService;

public class IssueMultiUpdateServiceImpl implements IssueMultiUpdateService {

    private IssueMultiUpdateTransactionDao transactionDao;
    private IssueMultiUpdateLogDao updateLogDao;

    /**
     * Cap on the number of transactions one findTransactionByMailSent call asks the DAO for.
     */
    private static final Long FIND_BY_MAIL_SENT_LIMIT = 100L;

    public void setTransactionDao(IssueMultiUpdateTransactionDao transactionDao) {
        this.transactionDao = transactionDao;
    }

    public void setUpdateLogDao(IssueMultiUpdateLogDao updateLogDao) {
        this.updateLogDao = updateLogDao;
    }

    @Override
    public IssueMultiUpdateTransaction createTransaction(Integer spaceId, String requestJson) {
        IssueMultiUpdateTransaction transaction = new IssueMultiUpdateTransaction();
        transaction.setSpaceId(spaceId);
        transaction.setRequestJson(requestJson);
        transaction.setMailSent(Boolean.FALSE);
        // The same object handed to insert is returned to the caller.
        transactionDao.insert(transaction);
        return transaction;
    }

    @Override
    public IssueMultiUpdateTransaction getTransaction(Long id) {
        // A null id returns null without touching the DAO.
        if (id == null) {
            return null;
        }
        return transactionDao.findById(id);
    }

    @Override
    public void updateTransaction(IssueMultiUpdateTransaction transaction) {
        transactionDao.update(transaction);

    }

    @Override
    public void deleteTransaction(IssueMultiUpdateTransaction transaction) {
        transactionDao.delete(transaction);
    }

    @Override
    public boolean addUpdateLog(Long transactionId, Integer issueId, Comment comment, Boolean result) {
        IssueMultiUpdateTransaction transaction = getTransaction(transactionId);
        // The transaction must exist and its flag must be non-null, since getMailSent is unboxed
        // here. Once mail is marked sent, no log is written and false is returned; otherwise one
        // row is inserted and true is returned.
        if (transaction.getMailSent()) {
            return false;
        }

        IssueMultiUpdateLog issueMultiUpdateLog = new IssueMultiUpdateLog();
        issueMultiUpdateLog.setIssueId(issueId);
        issueMultiUpdateLog.setTransactionId(transaction.getId());
        // The comment id stays unset when no comment was made for this issue.
        if (comment != null) {
            issueMultiUpdateLog.setCommentId(comment.getId());
        }
        issueMultiUpdateLog.setResult(result);
        updateLogDao.insert(issueMultiUpdateLog);
        return true;
    }

    @Override
    public List<IssueMultiUpdateLog> getUpdateLogList(Long transactionId) {
        return updateLogDao.findByTransactionId(transactionId);
    }

    @Override
    public List<IssueMultiUpdateTransaction> findTransactionByMailSent(Boolean mailSent) {
        // The DAO is asked for at most FIND_BY_MAIL_SENT_LIMIT (100) transactions with the given
        // flag.
        return transactionDao.findByMailSent(mailSent, FIND_BY_MAIL_SENT_LIMIT);
    }
}
