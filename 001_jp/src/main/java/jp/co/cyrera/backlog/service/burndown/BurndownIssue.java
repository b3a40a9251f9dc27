/*
 * Carries the issue fields the burndown buckets read: current step start and id decide remaining
 * versus done, the limit date decides the expected total, the assigner id groups completed hours
 * and computeEstimatedHours supplies each issue's weight.
 */
package jp.co.cyrera.backlog.service.burndown;

import java.sql.Timestamp;
import java.util.Date;

/**
 * バーンダウンチャートの描画に必要な情報だけ
 */

public class BurndownIssue {
	public static final String TABLE = "issue";

	
	private Timestamp issueCreated;
	/**
	 * Compared with each bucket's begin and end to place the issue's completion in one bucket.
	 */
	private Timestamp currentStepStartDate;
	private Integer currentStepId;
	private Float estimatedHours;
	private Date limitDate;
	private Integer assignerId;
	
	public Timestamp getIssueCreated() {
		return issueCreated;
	}
	public void setIssueCreated(final Timestamp issueCreated) {
		this.issueCreated = issueCreated;
	}
	public Timestamp getCurrentStepStartDate() {
		return currentStepStartDate;
	}
	public void setCurrentStepStartDate(final Timestamp currentStepStartDate) {
		this.currentStepStartDate = currentStepStartDate;
	}
	public Integer getCurrentStepId() {
		return currentStepId;
	}
	public void setCurrentStepId(final Integer currentStepId) {
		this.currentStepId = currentStepId;
	}
	public void setEstimatedHours(final Float estimatedHours) {
		this.estimatedHours = estimatedHours;
	}
	public Float getEstimatedHours() {
		return estimatedHours;
	}
	public Date getLimitDate() {
		return limitDate;
	}
	public void setLimitDate(final Date limitDate) {
		this.limitDate = limitDate;
	}
	
	public boolean hasEstimated() {
		return getEstimatedHours() != null;
	}
	
	public void setAssignerId(final Integer assignerId) {
		this.assignerId = assignerId;
	}
	
	public Integer getAssignerId() {
		return assignerId;
	}
	
	// Issues without an estimate count as one hour
	public float computeEstimatedHours(){
		// Only null counts as missing, so an explicit estimate of 0 contributes nothing while an
		// unestimated issue weighs 1 hour.
		if( hasEstimated() ){
			return getEstimatedHours();
		}else{
			return 1.0f;
		}
	}
	
}
