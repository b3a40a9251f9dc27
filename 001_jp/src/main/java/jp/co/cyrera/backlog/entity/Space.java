/*
 * Holds one space's row data: its key, name, owner id, language, time zone, service type, report
 * send time and flags, plus the related owner, licence and contact objects. The _COLUMN, _RELNO
 * and _RELKEYS constants give column names and numbered relation entries for owner, licence,
 * spaceContact and serviceType. Each RELKEYS string joins two column names with a colon. Getters
 * and setters only store and return values, except getLang, which converts the stored value on
 * read; equals rests on id alone.
 */
package jp.co.cyrera.backlog.entity;

import java.sql.Time;

import jp.co.cyrera.backlog.util.LocaleUtil;

public class Space extends Entity implements Identity, Namable {
	private static final long serialVersionUID = -8785715033237709100L;
	public static final String TABLE = "space";
	public static final String key_COLUMN = "SPACE_KEY";
	public static final String baseUrl_COLUMN = "BASE_URL";
	public static final String useCyreraAccount_COLUMN = "USE_CYRERA_ACCOUNT";

	/**
	 * Relation numbers 0 to 3, each matching the _RELKEYS string of the same prefix below.
	 */
	public static final int owner_RELNO = 0;
	public static final int licence_RELNO = 1;
	public static final int spaceContact_RELNO = 2;
	public static final int serviceType_RELNO = 3;
	
	/**
	 * The owner and serviceType entries begin with OWNER_ID and SERVICE_TYPE_ID, matching the
	 * ownerId and serviceTypeId fields, while the licence and spaceContact entries begin with ID
	 * and end with SPACE_ID.
	 */
	public static final String owner_RELKEYS = "OWNER_ID:ID";
	public static final String licence_RELKEYS = "ID:SPACE_ID";
	public static final String spaceContact_RELKEYS = "ID:SPACE_ID";
	public static final String serviceType_RELKEYS = "SERVICE_TYPE_ID:ID";

	private Integer id;
	private String key;
	private String name;
	private Integer ownerId;
	private boolean img;
	private String baseUrl;
	private String lang;
	private String timezone;
	/**
	 * serviceType and serviceTypeId are set separately, and no setter here keeps the two in step.
	 */
	private ServiceType serviceType;
	private Integer serviceTypeId;
	private Time reportSendTime;
	private boolean needIndexing;
	private String textFormattingRule;

	@Override
	public Integer getId() {
		return id;
	}

	@Override
	public void setId(Integer id) {
		this.id = id;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	@Override
	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Integer getOwnerId() {
		return ownerId;
	}

	public void setOwnerId(Integer ownerId) {
		this.ownerId = ownerId;
	}

	public boolean isImg() {
		return img;
	}

	public void setImg(boolean img) {
		this.img = img;
	}

	public String getBaseUrl() {
		return baseUrl;
	}

	public void setBaseUrl(String baseUrl) {
		this.baseUrl = baseUrl;
	}

	public String getLang() {
		// Returns LocaleUtil.convertLanguage applied to the stored lang rather than the raw field,
		// so the value read can differ from what setLang stored; toString prints the raw field.
		return LocaleUtil.convertLanguage(lang);
	}

	public void setLang(String lang) {
		this.lang = lang;
	}

	public String getTimezone() {
		return this.timezone;
	}

	public void setTimezone(String timezone) {
		this.timezone = timezone;
	}

	public ServiceType getServiceType() {
		return serviceType;
	}

	public void setServiceType(ServiceType serviceType) {
		this.serviceType = serviceType;
	}

	public Integer getServiceTypeId() {
		return serviceTypeId;
	}

	public void setServiceTypeId(Integer serviceTypeId) {
		this.serviceTypeId = serviceTypeId;
	}

	public Time getReportSendTime() {
		return reportSendTime;
	}

	public void setReportSendTime(Time reportSendTime) {
		this.reportSendTime = reportSendTime;
	}

	public boolean isNeedIndexing() {
		return needIndexing;
	}

	public void setNeedIndexing(boolean needIndexing) {
		this.needIndexing = needIndexing;
	}

	public String getTextFormattingRule() {
		return textFormattingRule;
	}

	public void setTextFormattingRule(String textFormattingRule) {
		this.textFormattingRule = textFormattingRule;
	}

	/**
	 * Stays false unless set, both for a new object and when no value is assigned.
	 */
	private boolean useCyreraAccount = false;

	private User owner;
	private Licence licence;
	private SpaceContact spaceContact;

	public boolean isUseCyreraAccount() {
		return useCyreraAccount;
	}

	public void setUseCyreraAccount(boolean useCyreraAccount) {
		this.useCyreraAccount = useCyreraAccount;
	}

	public User getOwner() {
		return owner;
	}

	public void setOwner(User owner) {
		this.owner = owner;
	}

	public Licence getLicence() {
		return licence;
	}

	public void setLicence(Licence licence) {
		this.licence = licence;
	}

	public SpaceContact getSpaceContact() {
		return spaceContact;
	}

	public void setSpaceContact(SpaceContact spaceContact) {
		this.spaceContact = spaceContact;
	}

	@Override
	public String toString() {
		// Prints the listed fields followed by the superclass output; img, baseUrl,
		// reportSendTime, needIndexing and the related objects are left out.
		StringBuilder sb = new StringBuilder();
		sb.append("id=").append(this.id);
		sb.append(",");
		sb.append("key=").append(this.key);
		sb.append(",");
		sb.append("name=").append(this.name);
		sb.append(",");
		sb.append("ownerId=").append(this.ownerId);
		sb.append(",");
		sb.append("lang=").append(this.lang);
		sb.append(",");
		sb.append("timezone=").append(this.timezone);
		sb.append(",");
		sb.append("serviceTypeId=").append(this.serviceTypeId);
		sb.append(",");
		sb.append("textFormattingRule=").append(this.textFormattingRule);
		sb.append(",");
		sb.append("useCyreraAccount=").append(this.useCyreraAccount);
		sb.append(",");
		sb.append(super.toString());
		return sb.toString();
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Space)) {
			return false;
		}
		Space castObj = (Space) obj;
		// Compares by id only. When the other object's id is null the result is false, so a Space
		// without an id is not equal even to itself.
		return castObj.getId() != null && castObj.getId().equals(id);
	}
}
