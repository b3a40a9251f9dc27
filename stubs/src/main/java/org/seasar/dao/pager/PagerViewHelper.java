/*
 * Stand-in for S2Dao's PagerViewHelper (not served by any registry): page navigation values read
 * by the views over a pager condition. setOffset writes through to the condition, so a request
 * parameter pagerViewHelper.offset pages the search.
 */
package org.seasar.dao.pager;

public class PagerViewHelper {

	private final DefaultPagerCondition condition;

	public PagerViewHelper(DefaultPagerCondition condition) {
		this.condition = condition;
	}

	public int getCount() {
		return condition.getCount();
	}

	public int getLimit() {
		return condition.getLimit();
	}

	public int getOffset() {
		return condition.getOffset();
	}

	public void setOffset(int offset) {
		condition.setOffset(offset);
	}

	public boolean isPrev() {
		return getLimit() > 0 && getOffset() > 0;
	}

	public boolean isNext() {
		return getLimit() > 0 && getOffset() + getLimit() < getCount();
	}

	public int getPrevOffset() {
		return Math.max(getOffset() - getLimit(), 0);
	}

	public int getNextOffset() {
		return getOffset() + getLimit();
	}

	/** Offset of the last row shown on this page. */
	public int getCurrentLastOffset() {
		int end = getLimit() > 0 ? Math.min(getOffset() + getLimit(), getCount()) : getCount();
		return end - 1;
	}

	/** Index (from 0) of this page. */
	public int getPageIndex() {
		return getLimit() > 0 ? getOffset() / getLimit() : 0;
	}

	/** Index (from 0) of the last page. */
	public int getLastPageIndex() {
		return getLimit() > 0 && getCount() > 0 ? (getCount() - 1) / getLimit() : 0;
	}
}
