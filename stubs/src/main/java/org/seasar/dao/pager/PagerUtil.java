/*
 * Stand-in for S2Dao's PagerUtil (not served by any registry): pages a list in memory the way a
 * DAO pages a query (count = list size, rows [offset, offset + limit) when limit > 0).
 */
package org.seasar.dao.pager;

import java.util.ArrayList;
import java.util.List;

public class PagerUtil {

	public static <T> List<T> filter(List<T> list, DefaultPagerCondition condition) {
		condition.setCount(list.size());
		if (condition.getLimit() <= 0) {
			return list;
		}
		int from = Math.min(Math.max(condition.getOffset(), 0), list.size());
		int to = Math.min(from + condition.getLimit(), list.size());
		return new ArrayList<T>(list.subList(from, to));
	}
}
