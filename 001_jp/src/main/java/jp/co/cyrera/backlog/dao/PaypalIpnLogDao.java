/*
 * Offers only entity insert, update and delete for PaypalIpnLog records.
 */
package jp.co.cyrera.backlog.dao;

import jp.co.cyrera.backlog.entity.PaypalIpnLog;

public interface PaypalIpnLogDao {
	static final Class<?> BEAN = PaypalIpnLog.class;

	void insert(PaypalIpnLog paypalIpnLog);

	void delete(PaypalIpnLog paypalIpnLog);

	void update(PaypalIpnLog paypalIpnLog);
}
