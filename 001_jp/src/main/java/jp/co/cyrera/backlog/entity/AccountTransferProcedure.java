/*
 * Row of the transfer procedure table, holding an Integer status, a due date, a received due date
 * and the space id; Status names the status codes.
 */
package jp.co.cyrera.backlog.entity;

import java.util.Date;

/**
 * Entity for the account_transfer_procedure table.
 */
public class AccountTransferProcedure extends Entity {

	private static final long serialVersionUID = 1L;

	public static final String TABLE = "account_transfer_procedure";

	/**
	 * Raw Integer code. Status names the codes 1 to 4, but nothing here checks this field against
	 * them.
	 */
	private Integer status;
	private Date dueDate;
	private Date receivedDueDate;
	private Integer spaceId;

	public Integer getStatus() {
		return status;
	}

	public void setStatus(Integer status) {
		this.status = status;
	}

	public Date getDueDate() {
		return dueDate;
	}

	public void setDueDate(Date dueDate) {
		this.dueDate = dueDate;
	}

	public Date getReceivedDueDate() {
		return receivedDueDate;
	}

	public void setReceivedDueDate(Date receivedDueDate) {
		this.receivedDueDate = receivedDueDate;
	}

	public Integer getSpaceId() {
		return spaceId;
	}

	public void setSpaceId(Integer spaceId) {
		this.spaceId = spaceId;
	}

	/**
	 * 口座振替手続きの状態
	 */
	public enum Status {
		/**
		 * Codes run from 1 to 4 in declaration order. Unlike Billing.Status, there is no lookup
		 * here from a code back to a constant.
		 */
		PRE(1), SENT(2), COMPLETED(3), CANCELED(4);
		private final Integer id;
		private Status(int id) {
			this.id = id;
		}
		public Integer getId() {
			return id;
		}
	}

}
