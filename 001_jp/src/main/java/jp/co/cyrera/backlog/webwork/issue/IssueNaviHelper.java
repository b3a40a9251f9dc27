/*
 * Keeps one search condition so a single issue view can step to the previous or next hit of that
 * search. The constructor snaps the condition's offset to the start of its page and builds the
 * search query string once, so both reflect that page and not the exact hit. Previous and next are
 * found by stepping the current offset by one and indexing the condition's result id array. The
 * matching Issue objects are not loaded here: callers set them, and this class only holds them.
 */
package jp.co.cyrera.backlog.webwork.issue;

import java.io.Serializable;

import jp.co.cyrera.backlog.dto.FindIssueCondition;
import jp.co.cyrera.backlog.entity.Issue;
import jp.co.cyrera.backlog.webwork.util.FindIssueConditionUtil;

public class IssueNaviHelper implements Serializable {
	private static final long serialVersionUID = 7922692100791227074L;

	private final FindIssueCondition condition;
	private final String conditionName = "condition";
	private Issue nextIssue;
	private Issue prevIssue;
	private final String queryStringFromCondtion;

	public IssueNaviHelper(FindIssueCondition condition) {
		this.condition = condition;

		//offsetを一番近いpageの最初にあわせる
		this.condition.setOffset((condition.getCurrentOffset() / condition.getLimit()) * condition.getLimit());

		queryStringFromCondtion = FindIssueConditionUtil.createQueryString(conditionName, condition);
	}

	/**
	 * 0スタートのオフセット
	 * 存在しないときは-1
	 */
	public int getCurrentOffset() {
		return this.condition.getCurrentOffset();
	}

	/**
	 * 存在しないときは0
	 */
	public int getCurrentCount() {
		// One-based position of the current hit, so offset 0 shows as 1 and -1 shows as 0.
		return getCurrentOffset() + 1;
	}

	public boolean isPrev() {
		// All four checks must pass before getPrevIssueId can index the array. The array must be
		// non-null and hold the previous offset, the current offset must not be -1, and it must be
		// past the first hit.
		return (condition.getResultId() != null) && (getPrevOffset() < condition.getResultId().length)
				&& isInvalidCurrentOffset()
				&& getCurrentOffset() > 0;
	}

	public int getPrevOffset() {
		return getCurrentOffset() - 1;
	}

	public int getPrevIssueId() {
		// Does no bounds check, so call it only when isPrev is true.
		return condition.getResultId()[getPrevOffset()];
	}

	public Issue getPrevIssue() {
		return prevIssue;
	}

	public void setPrevIssue(Issue prevIssue) {
		this.prevIssue = prevIssue;
	}

	public boolean isNext() {
		// Same guards as isPrev, except the last one compares against the condition's total count.
		// With count 10, offset 9 is the last hit and has no next.
		return (condition.getResultId() != null) && (getNextOffset() < condition.getResultId().length)
				&& isInvalidCurrentOffset()
				&& getCurrentOffset() < condition.getCount() - 1;
	}

	public int getNextOffset() {
		return getCurrentOffset() + 1;
	}

	public int getNextIssueId() {
		// Does no bounds check, so call it only when isNext is true.
		return condition.getResultId()[getNextOffset()];
	}

	public Issue getNextIssue() {
		return nextIssue;
	}

	public void setNextIssue(Issue nextIssue) {
		this.nextIssue = nextIssue;
	}

	public String getFindIssueQueryString() {
		// Built once in the constructor, so changes to the condition made later are not reflected
		// here.
		return queryStringFromCondtion;
	}

	public int getFindIssueOffset() {
		return condition.getOffset();
	}

	public final boolean isAllOver() {
		return condition.isAllOver();
	}

	public final int[] getResultIds() {
		return condition.getResultId();
	}

	private final boolean isInvalidCurrentOffset() {
		// True when a current offset exists, that is, when it is anything but -1.
		return getCurrentOffset() != -1;
	}
}
