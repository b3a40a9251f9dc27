/*
 * Stores PayGateInitial records and fetches the newest one for a space.
 */
package jp.co.cyrera.backlog.dao;

import jp.co.cyrera.backlog.entity.PayGateInitial;
import jp.co.cyrera.backlog.entity.Space;

public interface PayGateInitialDao {
	static final Class<?> BEAN = PayGateInitial.class;

	static final String getLatestCreditCardInitial_ARGS = "space";
	/**
	 * The marker reads the id property of the Space argument. Ordering by id descending with LIMIT
	 * 1 picks the highest id, so for ids 4, 9 and 7 the row with id 9 is returned.
	 */
	static final String getLatestCreditCardInitial_QUERY = "space_id=/*space.id*/ ORDER BY id DESC LIMIT 1";

	void insert(PayGateInitial payGateInitial);

	void delete(PayGateInitial payGateInitial);

	void update(PayGateInitial payGateInitial);

	// {{{ space
	PayGateInitial getLatestCreditCardInitial(Space space);
	// }}}
}
