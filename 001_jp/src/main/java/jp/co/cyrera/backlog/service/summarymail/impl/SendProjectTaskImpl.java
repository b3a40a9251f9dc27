/*
 * Builds and sends one project's summary mail. run fetches issues due today and overdue issues,
 * caps each list at its limit and pairs it with a count. If either list is non-empty and the space
 * licence is active, it hands both lists to the mail service. The target and the limits are kept
 * in instance fields, so setTarget must come before run, and every later run uses that target
 * until setTarget is called again.
 */
package jp.co.cyrera.backlog.service.summarymail.impl;

import java.util.List;

import jp.co.cyrera.backlog.dto.summarymail.OverdueIssueDto;
import jp.co.cyrera.backlog.entity.Project;
import jp.co.cyrera.backlog.entity.Space;
import jp.co.cyrera.backlog.service.IssueService;
import jp.co.cyrera.backlog.service.SendMailService;
import jp.co.cyrera.backlog.service.summarymail.SendProjectTask;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * サマリーメールを送信する対象のプロジェクト単位で処理を行う。
 */
public class SendProjectTaskImpl implements SendProjectTask {

    private static final Log log = LogFactory.getLog(SendProjectTaskImpl.class);

    private IssueService issueService;
	public void setIssueService(IssueService issueService) {
		this.issueService = issueService;
	}

	private SendMailService sendMailService;
	public void setSendMailService(SendMailService sendMailService) {
		this.sendMailService = sendMailService;
	}

    /** その日が期限の課題の上限 */
    private int todayLimit = 50;
    /**
     * Caps the due-today list only; the count call takes no limit, so with the default 50 the list
     * holds at most 50 while the count can be higher.
     */
    public void setTodayLimit(int todayLimit) {
        this.todayLimit = todayLimit;
    }

    /** 期限が過ぎた課題の上限 */
    private int overLimit = 50;
    public void setOverLimit(int overLimit) {
        this.overLimit = overLimit;
    }

    private Space space;
    private Project project;
	@Override
	public void setTarget(Space space, Project project) {
		this.space = space;
		this.project = project;
	}
	@Override
	public void run() {

        if (log.isInfoEnabled()) {
            log.info("プロジェクト[" + space.getKey() + "/" + project.getKey() + "]のサマリーメール送信を開始します。");
        }

        // 本日が期限の課題
        List<OverdueIssueDto> limitTodayIssues = issueService
                .getIssueByLimitDateToday(
                        project.getId(),
                        space,
                        todayLimit);
        int countOfLimitTodayIssues = issueService.countIssueByLimitDateToday(project.getId(), space);

        // 期限の過ぎた課題
        List<OverdueIssueDto> limitOverIssues = issueService
                .getIssueByLimitDateOver(
                        project.getId(),
                        space,
                        overLimit);
        int countOfLimitOverIssues  = issueService.countIssueByLimitDateOver(project.getId(), space);

        // 期限の課題または期限を過ぎた課題のいずれかが存在する場合
        if (limitTodayIssues.size() > 0 || limitOverIssues.size() > 0) {
            // The licence is checked only once there is something to send; an inactive licence
            // stops the run here without mailing.
            if (!space.getLicence().isActive()) {
                if (log.isInfoEnabled()) {
                    log.info("スペースが停止しているためサマリーメールを送信しない [projectId="
                            + project.getId() + "]");
                }
                return;
            }
            sendMailService.sendSummaryMail(
                    space,
                    project, limitTodayIssues, countOfLimitTodayIssues,
                    limitOverIssues, countOfLimitOverIssues,
                    sendCount -> {
        				if (log.isInfoEnabled()) {
                            log.info("プロジェクト[" + space.getKey() + "/" + project.getKey() + "]のサマリーメール送信を終了します。(" + sendCount + "通)");
                        }
                    });
        }
	}

}
