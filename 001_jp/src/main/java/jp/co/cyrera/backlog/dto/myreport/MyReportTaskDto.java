/*
 * One day of the weekly plan, holding the date, a holiday flag, and the milestone and issue lists;
 * isExistTask reports whether the day has anything to show.
 */
package jp.co.cyrera.backlog.dto.myreport;

import java.util.Date;
import java.util.List;

import jp.co.cyrera.backlog.entity.Issue;
import jp.co.cyrera.backlog.entity.Version;

/**
 * マイレポートの今週の予定の 1 日分 (その日が期日のマイルストーンと、担当課題)。
 */
public class MyReportTaskDto {
	private Date date;
	private boolean holiday;
	private List<Version> milestones;
	private List<Issue> issues;

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public boolean isHoliday() {
		return holiday;
	}

	public void setHoliday(boolean holiday) {
		this.holiday = holiday;
	}

	public List<Version> getMilestones() {
		return milestones;
	}

	public void setMilestones(List<Version> milestones) {
		this.milestones = milestones;
	}

	public List<Issue> getIssues() {
		return issues;
	}

	public void setIssues(List<Issue> issues) {
		this.issues = issues;
	}

	/**
	 * @return その日にマイルストーンか課題があれば true
	 */
	public boolean isExistTask() {
		// Null and empty lists both count as no task. With milestones null and one issue the
		// result is true; with both lists null, or both empty, it is false.
		return (milestones != null && !milestones.isEmpty()) || (issues != null && !issues.isEmpty());
	}
}
