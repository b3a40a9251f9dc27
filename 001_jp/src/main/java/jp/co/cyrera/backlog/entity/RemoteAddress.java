/*
 * Holds one remote address entry of a space: an IP address, a mask and a free memo, with an
 * Integer id through Identity. The class has no logic of its own. The mask is kept as a plain
 * string, so its form is left to whoever writes and reads it.
 */
package jp.co.cyrera.backlog.entity;

/**
 * Entity for the remote_address table.
 */
public class RemoteAddress extends Entity implements Identity {

	private static final long serialVersionUID = 1L;

	public static final String TABLE = "remote_address";

	private Integer id;
	private Integer spaceId;
	private String ipAddress;
	private String mask;
	private String memo;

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

	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public String getMask() {
		return mask;
	}

	public void setMask(String mask) {
		this.mask = mask;
	}

	public String getMemo() {
		return memo;
	}

	public void setMemo(String memo) {
		this.memo = memo;
	}

}
