/*
 * Offers only entity insert, update and delete for PaypalSubscriptionBilling records, with no
 * lookup methods.
 */
package jp.co.cyrera.backlog.dao;

import jp.co.cyrera.backlog.entity.PaypalSubscriptionBilling;

public interface PaypalSubscriptionBillingDao {
	static final Class<?> BEAN = PaypalSubscriptionBilling.class;

	void insert(PaypalSubscriptionBilling paypalSubscriptionBilling);

	void delete(PaypalSubscriptionBilling paypalSubscriptionBilling);

	void update(PaypalSubscriptionBilling paypalSubscriptionBilling);
}
