/*
 * Tracks one recurring charge made from a PayGateInitial record, with a transaction id and a
 * numeric status whose codes are listed in the nested Status enum.
 */
package jp.co.cyrera.backlog.entity;

/**
 * Entity for the paygate_subscription table.
 */
public class PayGateSubscription extends Entity implements Identity {

	private static final long serialVersionUID = 1L;

	public static final String TABLE = "paygate_subscription";

	public static final int payGateInitial_RELNO = 0;
	public static final String payGateInitial_RELKEYS = "PAY_GATE_INITIAL_ID:ID";

	private Integer id;
	private Integer payGateInitialId;
	private String transactionId;
	/**
	 * Holds the Integer from Status.get(); compare with equals, which simply returns false for a
	 * null status.
	 */
	private Integer status;
	private PayGateInitial payGateInitial;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public Integer getPayGateInitialId() {
		return payGateInitialId;
	}

	public void setPayGateInitialId(Integer payGateInitialId) {
		this.payGateInitialId = payGateInitialId;
	}

	public String getTransactionId() {
		return transactionId;
	}

	public void setTransactionId(String transactionId) {
		this.transactionId = transactionId;
	}

	public Integer getStatus() {
		return status;
	}

	public void setStatus(Integer status) {
		this.status = status;
	}

	public PayGateInitial getPayGateInitial() {
		return payGateInitial;
	}

	public void setPayGateInitial(PayGateInitial payGateInitial) {
		this.payGateInitial = payGateInitial;
	}

	/**
	 * 定期課金の状態
	 */
	public enum Status {
		/**
		 * Codes 1 to 3 are what the status field holds; no lookup from an Integer back to a
		 * constant is defined here.
		 */
		ACTIVE(1), COMPLETED(2), INVALIDATE(3);
		private final Integer value;
		private Status(int value) {
			this.value = value;
		}
		public Integer get() {
			return value;
		}
	}

}
