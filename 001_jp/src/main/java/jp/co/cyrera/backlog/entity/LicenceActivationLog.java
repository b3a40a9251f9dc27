/*
 * Maps one row of the licence_activation_log table, recording for a space, by id and key, a move
 * from one licence type id to another together with a type code.
 */
package jp.co.cyrera.backlog.entity;

/**
 * Entity for the licence_activation_log table.
 */
public class LicenceActivationLog extends Entity implements Identity {

	private static final long serialVersionUID = 1L;

	public static final String TABLE = "licence_activation_log";

	private Integer id;
	/**
	 * A plain Integer code; no constants in this class give its values.
	 */
	private Integer type;
	private Integer spaceId;
	/**
	 * The space is recorded both by id and by key.
	 */
	private String spaceKey;
	/**
	 * Together with toLicenceTypeId, this records the licence type before and after the change;
	 * either may be null since both are boxed.
	 */
	private Integer fromLicenceTypeId;
	private Integer toLicenceTypeId;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public Integer getType() {
		return type;
	}

	public void setType(Integer type) {
		this.type = type;
	}

	public Integer getSpaceId() {
		return spaceId;
	}

	public void setSpaceId(Integer spaceId) {
		this.spaceId = spaceId;
	}

	public String getSpaceKey() {
		return spaceKey;
	}

	public void setSpaceKey(String spaceKey) {
		this.spaceKey = spaceKey;
	}

	public Integer getFromLicenceTypeId() {
		return fromLicenceTypeId;
	}

	public void setFromLicenceTypeId(Integer fromLicenceTypeId) {
		this.fromLicenceTypeId = fromLicenceTypeId;
	}

	public Integer getToLicenceTypeId() {
		return toLicenceTypeId;
	}

	public void setToLicenceTypeId(Integer toLicenceTypeId) {
		this.toLicenceTypeId = toLicenceTypeId;
	}

}
