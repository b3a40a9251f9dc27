/*
 * Moves one element of an ordered list up or down by swapping it with its neighbour, then
 * renumbers every element's display order from 0 in list order; a move returns false when the id
 * is absent or the element already sits at that end.
 */
package jp.co.cyrera.backlog.util;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import jp.co.cyrera.backlog.entity.DisplayOrder;
import jp.co.cyrera.backlog.entity.Identity;

public class DisplayOrderUtil {

	public static boolean moveUp(List identities, Integer id) {
		for (int i = 1 ; i < identities.size(); i++) {
			Identity identity = (Identity)identities.get(i);
			if (identity.getId().equals(id)) {
				// E.g. moving c up in [a, b, c] gives [a, c, b] with orders 0, 1, 2.
				Collections.swap(identities, i, i - 1);
				reorder(identities);
				return true;
			}
		}

		return false;
	}

	public static boolean moveDown(List identities, Integer id) {
		for (int i = 0; i < identities.size() - 1; i++) {
			Identity identity = (Identity)identities.get(i);
			if (identity.getId().equals(id)) {
				Collections.swap(identities, i, i + 1);
				reorder(identities);
				return true;
			}
		}

		return false;
	}

	final static void reorder(List displayOrders) {
		int order = 0;
		Iterator iter = displayOrders.iterator();
		while (iter.hasNext()) {
			// Every element must implement DisplayOrder as well as Identity, or this cast throws
			// ClassCastException.
			DisplayOrder displayOrder = (DisplayOrder)iter.next();
			displayOrder.setDisplayOrder(new Integer(order));
			order++;
		}
	}
}
