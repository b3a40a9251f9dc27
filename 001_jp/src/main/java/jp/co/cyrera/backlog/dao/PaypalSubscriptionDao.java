/*
 * Stores PayPal subscription records and finds the newest one for a space that has a given profile
 * status.
 */
package jp.co.cyrera.backlog.dao;

import jp.co.cyrera.backlog.entity.PaypalSubscription;

public interface PaypalSubscriptionDao {
	static final Class<?> BEAN = PaypalSubscription.class;

	static final String getByStatus_ARGS = "spaceId,profileStatus";
	/**
	 * 'ActiveProfile' is only the sample literal and the profileStatus argument replaces it. Among
	 * matching rows, the one with the highest id is returned.
	 */
	static final String getByStatus_QUERY = "space_id=/*spaceId*/1 AND profile_status = /*profileStatus*/'ActiveProfile' order by id desc limit 1";

	void insert(PaypalSubscription paypalSubscription);

	void delete(PaypalSubscription paypalSubscription);

	void update(PaypalSubscription paypalSubscription);

	// {{{ spaceId,profileStatus
	PaypalSubscription getByStatus(Integer spaceId, String profileStatus);
	// }}}
}
