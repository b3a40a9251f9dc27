/*
 * Stores payment change requests and fetches the newest pending request for a space.
 */
package jp.co.cyrera.backlog.dao;

import jp.co.cyrera.backlog.entity.PaymentChangeRequest;

public interface PaymentChangeRequestDao {

	static final Class<?> BEAN = PaymentChangeRequest.class;
	static final String getLatestRequest_ARGS = "spaceId";
	/**
	 * Only rows whose changed_on is still NULL qualify, and among them the latest created value
	 * wins. A request that already has a changed_on value is never returned.
	 */
	static final String getLatestRequest_QUERY = "space_id=/*spaceId*/3 AND changed_on IS NULL ORDER BY created DESC LIMIT 1";

	void insert(PaymentChangeRequest paymentChangeRequest);

	void delete(PaymentChangeRequest paymentChangeRequest);

	void update(PaymentChangeRequest paymentChangeRequest);

	// {{{ spaceId
	PaymentChangeRequest getLatestRequest(final Integer spaceId);
	// }}}

}
