/*
 * Issue subclass that only adds getDueDate, an alias returning the inherited getLimitDate value
 * unchanged.
 */
package jp.co.cyrera.backlog.dto.summarymail;

import java.util.Date;

import jp.co.cyrera.backlog.entity.Issue;

/**
 * サマリーメールの期限超過・期限当日の課題。期日は課題の期限日。
 */
public class OverdueIssueDto extends Issue {

    private static final long serialVersionUID = 1L;

    public Date getDueDate() {
        return getLimitDate();
    }
}
