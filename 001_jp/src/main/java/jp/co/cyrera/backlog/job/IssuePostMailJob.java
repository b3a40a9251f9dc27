/*
 * Turns a stored mail into an issue. It analyzes the mail blob, then tries addIssue up to
 * retryCount times on RuntimeException, sleeping retryDelay between attempts. Finally, it sends an
 * error mail when the last attempt left errors and the space's licence is present, active and not
 * an expired trial. Errors during analysis end the job without any mail.
 */
package jp.co.cyrera.backlog.job;

import java.io.InputStream;

import jp.co.cyrera.backlog.service.issuepostmail.IssuePostMailContext;
import jp.co.cyrera.backlog.service.issuepostmail.IssuePostMailService;

/**
 * メールによる課題登録をおこないます。
 *
 *
 */
public class IssuePostMailJob extends AbstractJob implements Job {

	public static final String PARAM_MAIL_SOURCE = "mailSource";
	public static final String PARAM_ENVELOPE_RECIPIENT_ADDRESS = "envelopeRecipientAddress";

	private IssuePostMailService issuePostMailService;

	/**
	 * Total number of addIssue attempts, counting the first, not extra retries after it.
	 */
	private int retryCount;
	/**
	 * Passed to Thread.sleep, so it is in milliseconds.
	 */
	private int retryDelay;

	public void setIssuePostMailService(IssuePostMailService issuePostMailService) {
		this.issuePostMailService = issuePostMailService;
	}

	public void setRetryCount(int retryCount) {
		this.retryCount = retryCount;
	}

	public void setRetryDelay(int retryDelay) {
		this.retryDelay = retryDelay;
	}

	@Override
	public void exeute(JobContext jobContext) {
		String logprefix = jobContext.buildLogPrefix();

		InputStream mailSource = jobContext.getBlobParameter(PARAM_MAIL_SOURCE);
		String envelopeRecipientAddress = jobContext.getParameter(PARAM_ENVELOPE_RECIPIENT_ADDRESS);
		Long jobQueueId = jobContext.getJobQueueId();

		if (log.isInfoEnabled()) {
			log.info(logprefix + " add issue by mail start.");
		}

		IssuePostMailContext context = issuePostMailService.analyzeMail(mailSource, jobQueueId, envelopeRecipientAddress);
		// 解析でエラーが発生している場合は、処理を中止する。
		if (context.hasError()) {
			if (log.isInfoEnabled()) {
				log.info(logprefix + " メール解析でエラーが発生したため、エラーメールを出さずに処理を終了します。");
			}
			return;
		}

		// 例外が発生した場合は、リトライ回数まで課題登録を繰り返す。
		int count = 0;
		IssuePostMailContext addIssuedContext = null;
		while (count < retryCount) {

			if (count > 0 && log.isInfoEnabled()) {
				log.info(logprefix + " メールによる課題登録で例外が発生したためリトライします。" + count + "回目");
			}

			try {
				// Each attempt gets a fresh context holding only the mail, attachments and rule
				// from the analysis result.
				addIssuedContext = new IssuePostMailContext(context.getJobQueueId());
				addIssuedContext.setMail(context.getMail());
				addIssuedContext.setAttachments(context.getAttachments());
				addIssuedContext.setRule(context.getRule());

				issuePostMailService.addIssue(addIssuedContext);
			} catch (RuntimeException e) {
				count++;
				// Example with retryCount 3: the first two failures raise count to 1 and 2, sleep
				// and retry; the third makes count 3, skips the sleep and records the incident
				// with that attempt's context.
				if (count < retryCount) {
					try {
						Thread.sleep(retryDelay);
					} catch (InterruptedException e1) {
						// すべてのリトライ回数を消費しきることを目的とするため、何もしない。
					}
					continue;
				}

				// すべてのリトライ回数で例外が発生した場合は、インシデントログ情報を登録する。
				issuePostMailService.addUnexpectedErrorLog(addIssuedContext, e);
			}
			// Reached after a successful attempt or after the final failure has been recorded.
			break;
		}
		// From here on, the licence and error checks read the last attempt's context, not the
		// analysis result.
		context = addIssuedContext;

		// 未ライセンスのスペースの場合は、処理を中断する。
		if (context.isNoLicence()) {
			return;
		}
		// 無効ライセンスのスペースの場合は、処理を中断する。
		if (!context.isActiveLicence()) {
			return;
		}
		// トライアル期間終了のスペースの場合は、処理を中断する。
		if (context.isTrialExpired()) {
			return;
		}
		// エラーが発生している場合のみ、エラーメールをユーザーに送信する。
		if (context.hasError()) {
			try {
				issuePostMailService.sendErrorMail(context);
			} catch (Exception e) {
				if (log.isWarnEnabled()) {
					log.warn(e, e);
				}
			}
		}
	}
}
