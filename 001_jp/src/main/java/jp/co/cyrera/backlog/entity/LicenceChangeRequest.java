/*
 * Holds one request to move a space from one licence type to another: an id, the space, the source
 * and target licence type ids, a close flag and a change date. It prints them as comma-separated
 * name=value pairs, followed by the superclass's own text.
 */
package jp.co.cyrera.backlog.entity;

import java.util.Date;

public class LicenceChangeRequest extends Entity implements Identity {

	private static final long	serialVersionUID	= -6723442619711252089L;

	public static final String	TABLE	= "licence_change_request";

	/**
	 * The boxed ids stay null until set, while close starts as false, so an unset flag can't be
	 * told apart from an explicit false.
	 */
	private Integer	id;
	private Integer	spaceId;
	private Integer	fromLicenceTypeId;
	private Integer	toLicenceTypeId;
	private boolean	close;
	/**
	 * The setter stores the caller's Date reference and the getter returns that same reference, so
	 * mutating it outside also changes this request.
	 */
	private Date	changedOn;

	@Override
	public Integer getId() {
		return id;
	}

	@Override
	public void setId(Integer id) {
		this.id = id;
	}

	public Integer getSpaceId() {
		return spaceId;
	}

	/**
	 * @param spaceId 設定する spaceId
	 */
	public void setSpaceId(Integer spaceId) {
		this.spaceId = spaceId;
	}

	public Integer getFromLicenceTypeId() {
		return fromLicenceTypeId;
	}

	/**
	 * @param fromLicenceTypeId 設定する fromLicenceTypeId
	 */
	public void setFromLicenceTypeId(Integer fromLicenceTypeId) {
		this.fromLicenceTypeId = fromLicenceTypeId;
	}

	public Integer getToLicenceTypeId() {
		return toLicenceTypeId;
	}

	/**
	 * @param toLicenceTypeId 設定する toLicenceTypeId
	 */
	public void setToLicenceTypeId(Integer toLicenceTypeId) {
		this.toLicenceTypeId = toLicenceTypeId;
	}

	public boolean isClose() {
		return close;
	}

	/**
	 * @param close 設定する close
	 */
	public void setClose(boolean close) {
		this.close = close;
	}

	public Date getChangedOn() {
		return changedOn;
	}

	/**
	 * @param changedOn 設定する changedOn
	 */
	public void setChangedOn(Date changedOn) {
		this.changedOn = changedOn;
	}

	@Override
	public String toString() {
		// Null fields print as "null" through StringBuilder.append, so a freshly built request
		// begins "id=null,spaceId=null,fromLicenceTypeId=null".
		StringBuilder sb = new StringBuilder();
		sb.append("id=").append(id);
		sb.append(',');
		sb.append("spaceId=").append(spaceId);
		sb.append(',');
		sb.append("fromLicenceTypeId=").append(fromLicenceTypeId);
		sb.append(',');
		sb.append("toLicenceTypeId=").append(toLicenceTypeId);
		sb.append(',');
		sb.append("close=").append(close);
		sb.append(',');
		sb.append("changedOn=").append(changedOn);
		sb.append(',');
		sb.append(super.toString());
		return sb.toString();
	}

}
