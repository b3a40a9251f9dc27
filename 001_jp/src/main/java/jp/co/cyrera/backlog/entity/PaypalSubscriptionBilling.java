package jp.co.cyrera.backlog.entity;

/**
 * Row that pairs a PayPal subscription with a billing. Only the table name is declared; no column
 * constants are declared.
 */
public class PaypalSubscriptionBilling extends Entity {

	private static final long serialVersionUID = 7425049717103787126L;

	public static final String TABLE = "paypal_subscription_billing";

	private Integer paypalSubscriptionId;
	private Integer billingId;

	public Integer getPaypalSubscriptionId() {
		return paypalSubscriptionId;
	}

	public void setPaypalSubscriptionId(Integer paypalSubscriptionId) {
		this.paypalSubscriptionId = paypalSubscriptionId;
	}

	public Integer getBillingId() {
		return billingId;
	}

	public void setBillingId(Integer billingId) {
		this.billingId = billingId;
	}

	/**
	 * Output looks like "paypalSubscriptionId=1,billingId=2,," followed by the Entity fields.
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("paypalSubscriptionId=").append(paypalSubscriptionId);
		sb.append(",");
		sb.append("billingId=").append(billingId);
		sb.append(",");
		sb.append(",");
		sb.append(super.toString());
		return sb.toString();
	}
}
