/*
 * Row of the billing table with raw Integer codes for type, status and payment, along with
 * amounts, dates and a loaded Payment. Status and Type name the codes. getBillingStatus and
 * isCreditCardBilling derive their answers from those codes, getNetAmount subtracts the discount,
 * and copy builds a new Billing from the same values.
 */
package jp.co.cyrera.backlog.entity;

import java.util.Date;

/**
 * Entity for the billing table.
 */
public class Billing extends Entity implements Identity {

	private static final long serialVersionUID = 1L;

	public static final String TABLE = "billing";

	private Integer id;
	private Integer spaceId;
	private Integer type;
	private Integer status;
	private Integer payment;
	private Integer amount;
	private Integer discount;
	private Date startedOn;
	private Date expiredOn;
	private Date dueDate;
	private Date paidOn;
	private String paidName;
	private String memo;
	/**
	 * Loaded payment object; when it is set, isCreditCardBilling uses it in preference to the
	 * payment code.
	 */
	private Payment billingPayment;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public Integer getSpaceId() {
		return spaceId;
	}

	public void setSpaceId(Integer spaceId) {
		this.spaceId = spaceId;
	}

	public Integer getType() {
		return type;
	}

	public void setType(Integer type) {
		this.type = type;
	}

	public Integer getStatus() {
		return status;
	}

	public void setStatus(Integer status) {
		this.status = status;
	}

	public Integer getPayment() {
		return payment;
	}

	public void setPayment(Integer payment) {
		this.payment = payment;
	}

	public Integer getAmount() {
		return amount;
	}

	public void setAmount(Integer amount) {
		this.amount = amount;
	}

	public Integer getDiscount() {
		return discount;
	}

	public void setDiscount(Integer discount) {
		this.discount = discount;
	}

	public Date getStartedOn() {
		return startedOn;
	}

	public void setStartedOn(Date startedOn) {
		this.startedOn = startedOn;
	}

	public Date getExpiredOn() {
		return expiredOn;
	}

	public void setExpiredOn(Date expiredOn) {
		this.expiredOn = expiredOn;
	}

	public Date getDueDate() {
		return dueDate;
	}

	public void setDueDate(Date dueDate) {
		this.dueDate = dueDate;
	}

	public Date getPaidOn() {
		return paidOn;
	}

	public void setPaidOn(Date paidOn) {
		this.paidOn = paidOn;
	}

	public String getPaidName() {
		return paidName;
	}

	public void setPaidName(String paidName) {
		this.paidName = paidName;
	}

	public String getMemo() {
		return memo;
	}

	public void setMemo(String memo) {
		this.memo = memo;
	}

	public Payment getBillingPayment() {
		return billingPayment;
	}

	public void setBillingPayment(Payment billingPayment) {
		this.billingPayment = billingPayment;
	}

	/**
	 * 請求の状態
	 */
	public enum Status {
		PRE(1), PENDING(2), CONFIRMED(3), FAILED(4), CANCELED(5);
		private final Integer id;
		private Status(int id) {
			this.id = id;
		}
		public Integer getId() {
			return id;
		}
		public boolean isPre() {
			return this == PRE;
		}
		public boolean isPending() {
			return this == PENDING;
		}
		public boolean isConfirmed() {
			return this == CONFIRMED;
		}
		/**
		 * Linear search over the constants. A null or unknown code, such as 9, returns null,
		 * because no constant's id equals it.
		 */
		public static Status valueOf(Integer id) {
			for (Status s : values()) {
				if (s.id.equals(id)) {
					return s;
				}
			}
			return null;
		}
	}

	/**
	 * 請求の種別
	 */
	public enum Type {
		/**
		 * Codes run from 1 to 3, with no lookup from a code back to a constant, unlike Status.
		 */
		INITIAL(1), UPDATE(2), UPGRADE(3);
		private final Integer id;
		private Type(int id) {
			this.id = id;
		}
		public Integer getId() {
			return id;
		}
	}

	public Status getBillingStatus() {
		// Returns null when status is null or outside 1 to 5, so callers must check the result
		// before calling isPre or the like.
		return Status.valueOf(status);
	}

	/**
	 * 値引き後の金額です。
	 */
	public int getNetAmount() {
		// A null amount or discount counts as 0. For example, amount 1000 with discount 200 gives
		// 800, and a null amount with discount 200 gives -200.
		return (amount == null ? 0 : amount.intValue()) - (discount == null ? 0 : discount.intValue());
	}

	public boolean isCreditCardBilling() {
		// If billingPayment is loaded, its answer is used. Otherwise a null payment code gives
		// false, and a non-null code is resolved through Payment.valueOf.
		return billingPayment != null ? billingPayment.isCreditCard() : (payment != null && Payment.valueOf(payment).isCreditCard());
	}

	/**
	 * ID と監査項目を除いた写しを作ります。
	 */
	public Billing copy() {
		// Every field is assigned by reference, so the returned Billing shares its Date objects
		// and billingPayment with this one.
		Billing ret = new Billing();
		ret.setSpaceId(spaceId);
		ret.setType(type);
		ret.setStatus(status);
		ret.setPayment(payment);
		ret.setAmount(amount);
		ret.setDiscount(discount);
		ret.setStartedOn(startedOn);
		ret.setExpiredOn(expiredOn);
		ret.setDueDate(dueDate);
		ret.setPaidOn(paidOn);
		ret.setPaidName(paidName);
		ret.setMemo(memo);
		ret.setBillingPayment(billingPayment);
		return ret;
	}

}
