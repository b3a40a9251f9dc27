/*
 * Stand-in for S2Dao's pager condition (not served by any registry): passed to a DAO method, a
 * limit above 0 makes the DAO return rows [offset, offset + limit) and set count to the number of
 * rows the query matched; limit -1 (the default) returns all rows.
 */
package org.seasar.dao.pager;

import java.io.Serializable;

public class DefaultPagerCondition implements Serializable {

	private static final long serialVersionUID = 1L;

	private int offset;

	private int limit = -1;

	private int count;

	public int getOffset() {
		return offset;
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}

	public int getLimit() {
		return limit;
	}

	public void setLimit(int limit) {
		this.limit = limit;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}
}
