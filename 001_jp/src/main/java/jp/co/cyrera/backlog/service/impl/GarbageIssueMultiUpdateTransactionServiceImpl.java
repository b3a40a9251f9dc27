package jp.co.cyrera.backlog.service.impl;

import java.util.Date;

import jp.co.cyrera.backlog.entity.IssueMultiUpdateTransaction;
import jp.co.cyrera.backlog.service.GarbageIssueMultiUpdateTransactionService;
import jp.co.cyrera.backlog.service.IssueService;
import jp.co.cyrera.backlog.util.DateUtil;

/**
 * Bulk updates whose browser never asked for completion leave transactions with mail unsent. Those
 * older than expireMinutes (60 unless set) are completed here, as the browser would have done:
 * the mail is sent and the transaction closed, or it is deleted when no update succeeded. Each run
 * takes at most the batch findIssueMultiUpdateTransactionByMailSent returns.
 */
public class GarbageIssueMultiUpdateTransactionServiceImpl extends BaseService implements GarbageIssueMultiUpdateTransactionService {

	private IssueService issueService;

	private int expireMinutes = 60;

	public void setIssueService(IssueService issueService) {
		this.issueService = issueService;
	}

	public void setExpireMinutes(int expireMinutes) {
		this.expireMinutes = expireMinutes;
	}

	@Override
	public void garbageUnsentMailTransaction() {
		Date expireBefore = DateUtil.addMinute(new Date(), -expireMinutes);
		for (IssueMultiUpdateTransaction transaction : issueService.findIssueMultiUpdateTransactionByMailSent(Boolean.FALSE)) {
			if (transaction.getCreated() != null && transaction.getCreated().before(expireBefore)) {
				issueService.completeTransaction(transaction);
			}
		}
	}
}
