/*
 * Offers only entity insert, update and delete for PayGateSubscriptionBilling records, with no
 * finder methods.
 */
package jp.co.cyrera.backlog.dao;

import jp.co.cyrera.backlog.entity.PayGateSubscriptionBilling;

public interface PayGateSubscriptionBillingDao {
	static final Class<?> BEAN = PayGateSubscriptionBilling.class;

	void insert(PayGateSubscriptionBilling payGateSubscriptionBilling);

	void delete(PayGateSubscriptionBilling payGateSubscriptionBilling);

	void update(PayGateSubscriptionBilling payGateSubscriptionBilling);
}
