/*
 * Stores a pending space order as a row holding a key, an authKey and the order body as XML text.
 * setSpaceOrderItem serializes a SpaceOrderItem through XmlUtil under the root name
 * spaceOrderItem. getSpaceOrderItem parses orderXml on every call, so changes made to a returned
 * item do not reach orderXml until the item is passed to setSpaceOrderItem again.
 */
package jp.co.cyrera.backlog.entity;

import jp.co.cyrera.backlog.util.XmlUtil;

public class SpaceOrder extends Entity {
	private static final long serialVersionUID = -345555994297792077L;
	public static final String TABLE = "space_order";
	public static final String key_COLUMN = "SPACE_KEY";
	public static final String authKey_COLUMN = "AUTH_KEY";
	public static final String orderXml_COLUMN = "ORDER_XML";

	private String key;
	private String authKey;
	private String orderXml;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getAuthKey() {
		return authKey;
	}

	public void setAuthKey(String authKey) {
		this.authKey = authKey;
	}

	public String getOrderXml() {
		return orderXml;
	}

	public void setOrderXml(String orderXml) {
		this.orderXml = orderXml;
	}

	public void setSpaceOrderItem(SpaceOrderItem item) {
		this.orderXml = XmlUtil.toXml("spaceOrderItem",
				SpaceOrderItem.class, item);
	}

	public SpaceOrderItem getSpaceOrderItem() {
		return XmlUtil.fromXml("spaceOrderItem",
				SpaceOrderItem.class, this.orderXml);
	}
}
