/*
 * One no-argument transactional job concerning unsent mail.
 */
package jp.co.cyrera.backlog.service;

public interface GarbageIssueMultiUpdateTransactionService {

	void garbageUnsentMailTransaction();

}
