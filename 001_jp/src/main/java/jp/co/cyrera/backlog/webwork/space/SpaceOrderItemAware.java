/*
 * Lets an object receive a SpaceOrderItem through a single setter.
 */
package jp.co.cyrera.backlog.webwork.space;

import jp.co.cyrera.backlog.entity.SpaceOrderItem;

public interface SpaceOrderItemAware {
  void setSpaceOrderItem(SpaceOrderItem spaceOrderItem);
}
