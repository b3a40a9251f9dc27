/*
 * Links a subscription id to a billing id for the paygate_subscription_billing table. Only the
 * table name has a constant here.
 */
package jp.co.cyrera.backlog.entity;

public class PayGateSubscriptionBilling extends Entity {
	private static final long serialVersionUID = -320906449061473366L;

	public static final String TABLE = "paygate_subscription_billing";

	private Integer paygateSubscriptionId;
	private Integer billingId;

	public Integer getPaygateSubscriptionId() {
		return paygateSubscriptionId;
	}

	public void setPaygateSubscriptionId(Integer paygateSubscriptionId) {
		this.paygateSubscriptionId = paygateSubscriptionId;
	}

	public Integer getBillingId() {
		return billingId;
	}

	public void setBillingId(Integer billingId) {
		this.billingId = billingId;
	}

	/**
	 * Lists both ids and then the inherited Entity toString. Null ids print as "null".
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("paygateSubscriptionId=").append(paygateSubscriptionId);
		sb.append(",");
		sb.append("billingId=").append(billingId);
		sb.append(",");
		sb.append(",");
		sb.append(super.toString());
		return sb.toString();
	}
}
