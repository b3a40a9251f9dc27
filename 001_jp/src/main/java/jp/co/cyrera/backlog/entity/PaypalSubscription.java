/*
 * Ties one space to a PayPal recurring payment profile id and keeps the profile status as a String
 * whose known values come from the nested ProfileStatus enum.
 */
package jp.co.cyrera.backlog.entity;

/**
 * Entity for the paypal_subscription table.
 */
public class PaypalSubscription extends Entity implements Identity {

	private static final long serialVersionUID = 1L;

	public static final String TABLE = "paypal_subscription";

	private Integer id;
	private Integer spaceId;
	private String profileId;
	private String profileStatus;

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

	public String getProfileId() {
		return profileId;
	}

	public void setProfileId(String profileId) {
		this.profileId = profileId;
	}

	public String getProfileStatus() {
		return profileStatus;
	}

	public void setProfileStatus(String profileStatus) {
		this.profileStatus = profileStatus;
	}

	/**
	 * PayPal の定期支払いプロフィールの状態
	 */
	public enum ProfileStatus {
		/**
		 * get() returns the text held in profileStatus, so ACTIVE.get() is 'ActiveProfile';
		 * compare with equals against that text, not against the enum name.
		 */
		ACTIVE("ActiveProfile"), INVALIDATE("InvalidateProfile");
		private final String value;
		private ProfileStatus(String value) {
			this.value = value;
		}
		public String get() {
			return value;
		}
	}

}
