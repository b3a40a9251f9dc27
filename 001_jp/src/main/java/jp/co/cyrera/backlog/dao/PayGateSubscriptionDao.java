/*
 * Stores PayGateSubscription records and returns the newest one whose related initial record
 * belongs to a given space.
 */
package jp.co.cyrera.backlog.dao;

import jp.co.cyrera.backlog.entity.PayGateSubscription;
import jp.co.cyrera.backlog.entity.Space;

public interface PayGateSubscriptionDao {
	static final Class<?> BEAN = PayGateSubscription.class;

	static final String getLatestSubscription_ARGS = "space";

	/**
	 * Filters through the payGateInitial alias, so the space is matched on the joined initial
	 * record and not on the subscription itself. The row with the highest id wins.
	 */
	static final String getLatestSubscription_QUERY = "payGateInitial.space_id=/*space.id*/1 ORDER BY id DESC LIMIT 1";

	void insert(PayGateSubscription payGateSubscription);

	void delete(PayGateSubscription payGateSubscription);

	void update(PayGateSubscription payGateSubscription);

	// {{{ space
	PayGateSubscription getLatestSubscription(Space space);
	// }}}
}
