// Stand-in for the maker's workflow engine "trickle" (jp.co.cyrera.trickle, served by no registry):
// a step a work item entered: which, by whom, when it started and (once left) finished.
package jp.co.cyrera.trickle.resource;

import java.util.Date;

public class Step {

	private final Integer stepId;
	private final String owner;
	private final Date start;
	private final Date finish;

	public Step(Integer stepId, String owner, Date start, Date finish) {
		this.stepId = stepId;
		this.owner = owner;
		this.start = start;
		this.finish = finish;
	}

	public Integer getStepId() {
		return stepId;
	}

	public String getOwner() {
		return owner;
	}

	public Date getStart() {
		return start;
	}

	public Date getFinish() {
		return finish;
	}
}
