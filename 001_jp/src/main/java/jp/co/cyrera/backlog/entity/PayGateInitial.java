/*
 * Holds the initial billing data for one space: a goods name, card number, expiry date and profile
 * id. PayGateSubscription rows point back to it through payGateInitialId.
 */
package jp.co.cyrera.backlog.entity;

import java.util.Date;

/**
 * Entity for the paygate_initial table.
 */
public class PayGateInitial extends Entity implements Identity {

	private static final long serialVersionUID = 1L;

	public static final String TABLE = "paygate_initial";

	private Integer id;
	private Integer spaceId;
	private String goodsName;
	/**
	 * Kept as a String, so leading zeros survive; the class does no format check.
	 */
	private String cardNumber;
	/**
	 * A full Date; the class does not restrict it to a month or a day.
	 */
	private Date expiryDate;
	private String profileId;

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

	public String getGoodsName() {
		return goodsName;
	}

	public void setGoodsName(String goodsName) {
		this.goodsName = goodsName;
	}

	public String getCardNumber() {
		return cardNumber;
	}

	public void setCardNumber(String cardNumber) {
		this.cardNumber = cardNumber;
	}

	public Date getExpiryDate() {
		return expiryDate;
	}

	public void setExpiryDate(Date expiryDate) {
		this.expiryDate = expiryDate;
	}

	public String getProfileId() {
		return profileId;
	}

	public void setProfileId(String profileId) {
		this.profileId = profileId;
	}

}
