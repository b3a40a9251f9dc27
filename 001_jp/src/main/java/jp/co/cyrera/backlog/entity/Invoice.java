/*
 * Maps one row of the invoice table, tied to a billing record and carrying a status code, a type
 * code and a due date. The nested enums give the integer codes that the status and type fields
 * hold.
 */
package jp.co.cyrera.backlog.entity;

import java.util.Date;

/**
 * Entity for the invoice table.
 */
public class Invoice extends Entity implements Identity {

	private static final long serialVersionUID = 1L;

	public static final String TABLE = "invoice";

	private Integer id;
	private Integer billingId;
	/**
	 * Holds a plain Integer such as Status.SENT.getId(), which is 2; nothing here checks the value
	 * against the enum.
	 */
	private Integer status;
	private Integer type;
	private Date dueDate;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public Integer getBillingId() {
		return billingId;
	}

	public void setBillingId(Integer billingId) {
		this.billingId = billingId;
	}

	public Integer getStatus() {
		return status;
	}

	public void setStatus(Integer status) {
		this.status = status;
	}

	public Integer getType() {
		return type;
	}

	public void setType(Integer type) {
		this.type = type;
	}

	public Date getDueDate() {
		return dueDate;
	}

	public void setDueDate(Date dueDate) {
		this.dueDate = dueDate;
	}

	/**
	 * 請求書の状態
	 */
	public enum Status {
		/**
		 * Each constant carries the integer stored in the status column: 1, 2 and 3 in declaration
		 * order.
		 */
		PRE(1), SENT(2), CANCELD(3);
		private final Integer id;
		private Status(int id) {
			this.id = id;
		}
		public Integer getId() {
			return id;
		}
	}

	/**
	 * 請求書の種別
	 */
	public enum Type {
		/**
		 * NORMAL, with id 1, is the only invoice type defined.
		 */
		NORMAL(1);
		private final Integer id;
		private Type(int id) {
			this.id = id;
		}
		public Integer getId() {
			return id;
		}
	}

}
