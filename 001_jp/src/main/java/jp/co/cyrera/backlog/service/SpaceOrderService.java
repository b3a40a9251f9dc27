/*
 * Declares space orders keyed by a space key: checks whether an order may be made for a key or a
 * mail address, creation and registration from an item, lookup, and deletion.
 */
package jp.co.cyrera.backlog.service;

import jp.co.cyrera.backlog.entity.SpaceOrder;
import jp.co.cyrera.backlog.entity.SpaceOrderItem;

public interface SpaceOrderService {

	public boolean canCreateSpaceOrder(String key);

	public void createSpaceOrder(SpaceOrderItem spaceOrderItem);

	public void registerSpaceOrder(SpaceOrderItem spaceOrderItem);

	public boolean existSpaceAndSpaceOrder(String key);

	public SpaceOrder getSpaceOrder(String key);

	public void deleteSpaceOrder(SpaceOrder spaceOrder);

	public boolean canCreateSpaceOrderMailAddress(String mailAddress);
}
