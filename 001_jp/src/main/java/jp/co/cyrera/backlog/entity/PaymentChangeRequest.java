/*
 * Records one request to switch a space from one payment setting to another, with free text
 * content, an immediate flag and a changedOn date, and no logic beyond accessors.
 */
package jp.co.cyrera.backlog.entity;

import java.util.Date;

/**
 * Entity for the payment_change_request table.
 */
public class PaymentChangeRequest extends Entity implements Identity {

	private static final long serialVersionUID = 1L;

	public static final String TABLE = "payment_change_request";

	private Integer id;
	private Integer spaceId;
	/**
	 * fromPayment and toPayment are Integer codes whose meanings are not defined in this class.
	 */
	private Integer fromPayment;
	private Integer toPayment;
	private String content;
	/**
	 * A primitive boolean, so it defaults to false and cannot be null, unlike changedOn.
	 */
	private boolean immediate;
	private Date changedOn;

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

	public Integer getFromPayment() {
		return fromPayment;
	}

	public void setFromPayment(Integer fromPayment) {
		this.fromPayment = fromPayment;
	}

	public Integer getToPayment() {
		return toPayment;
	}

	public void setToPayment(Integer toPayment) {
		this.toPayment = toPayment;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public boolean isImmediate() {
		return immediate;
	}

	public void setImmediate(boolean immediate) {
		this.immediate = immediate;
	}

	public Date getChangedOn() {
		return changedOn;
	}

	public void setChangedOn(Date changedOn) {
		this.changedOn = changedOn;
	}

}
