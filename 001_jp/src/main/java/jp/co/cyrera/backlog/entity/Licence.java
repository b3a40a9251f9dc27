/*
 * Holds one space's licence: numeric limits, feature flags, billing dates, prices, a payment code
 * and a licence key. copyFromLicenceType fills the limits and flags from a LicenceType template,
 * and the prices only when asked. It leaves spaceId, the dates, active, payment and key as they
 * were. isFreeLicence and isPackageLicence classify the licence only by licenceTypeId against
 * LicenceType constants. The trial checks are derived from trialExpiryDate compared with
 * DateUtil.today(), and a null expiry date means the licence has no trial.
 */
package jp.co.cyrera.backlog.entity;

import java.io.Serializable;
import java.util.Date;

import jp.co.cyrera.backlog.util.DateUtil;

import org.apache.commons.lang.StringUtils;

public class Licence extends Entity implements Serializable {

	private static final long serialVersionUID = -5812363463147242716L;

	public static final String TABLE = "licence";

	/**
	 * Column name behind the key field, so queries can look a licence up by its key.
	 */
	public static final String key_COLUMN = "LICENCE_KEY";

	public static final int licenceType_RELNO = 0;
	/**
	 * Relation 0 joins LICENCE_TYPE_ID to the ID of the licence type row, which can be loaded into
	 * the licenceType field.
	 */
	public static final String licenceType_RELKEYS = "LICENCE_TYPE_ID:ID";

	private Integer spaceId;
	private Integer licenceTypeId;

	/**
	 * The int limits start at 0 until a setter or copyFromLicenceType fills them; this class gives
	 * 0 no special meaning.
	 */
	private int projectLimit;
	private int userLimit;
	private int componentLimit;
	private int versionLimit;
	private int issueLimit;
	private int commentLimit;
	private int attachmentLimit;
	private int attachmentLimitPerFile;
	private int attachmentNumLimit;
	/**
	 * Feature flags and their limits are stored and copied separately (for example remoteAddress
	 * and remoteAddressLimit), and nothing here checks that a limit is consistent with its flag.
	 */
	private boolean remoteAddress;
	private int remoteAddressLimit;
	private boolean wikiAttachment;
	private int wikiAttachmentLimitPerFile;
	private int wikiAttachmentNumLimit;
	private boolean fileSharing;
	private boolean subversion;
	private boolean subversionExternal;
	private boolean git;

	public Integer getSpaceId() {
		return spaceId;
	}

	public void setSpaceId(Integer spaceId) {
		this.spaceId = spaceId;
	}

	public Integer getLicenceTypeId() {
		return licenceTypeId;
	}

	public void setLicenceTypeId(Integer licenceTypeId) {
		this.licenceTypeId = licenceTypeId;
	}

	public int getProjectLimit() {
		return projectLimit;
	}

	public void setProjectLimit(int projectLimit) {
		this.projectLimit = projectLimit;
	}

	public int getUserLimit() {
		return userLimit;
	}

	public void setUserLimit(int userLimit) {
		this.userLimit = userLimit;
	}

	public int getComponentLimit() {
		return componentLimit;
	}

	public void setComponentLimit(int componentLimit) {
		this.componentLimit = componentLimit;
	}

	public int getVersionLimit() {
		return versionLimit;
	}

	public void setVersionLimit(int versionLimit) {
		this.versionLimit = versionLimit;
	}

	public int getIssueLimit() {
		return issueLimit;
	}

	public void setIssueLimit(int issueLimit) {
		this.issueLimit = issueLimit;
	}

	public int getCommentLimit() {
		return commentLimit;
	}

	public void setCommentLimit(int commentLimit) {
		this.commentLimit = commentLimit;
	}

	public int getAttachmentLimit() {
		return attachmentLimit;
	}

	public void setAttachmentLimit(int attachmentLimit) {
		this.attachmentLimit = attachmentLimit;
	}

	public int getAttachmentLimitPerFile() {
		return attachmentLimitPerFile;
	}

	public void setAttachmentLimitPerFile(int attachmentLimitPerFile) {
		this.attachmentLimitPerFile = attachmentLimitPerFile;
	}

	public int getAttachmentNumLimit() {
		return attachmentNumLimit;
	}

	public void setAttachmentNumLimit(int attachmentNumLimit) {
		this.attachmentNumLimit = attachmentNumLimit;
	}

	public boolean isRemoteAddress() {
		return remoteAddress;
	}

	public void setRemoteAddress(boolean remoteAddress) {
		this.remoteAddress = remoteAddress;
	}

	public int getRemoteAddressLimit() {
		return remoteAddressLimit;
	}

	public void setRemoteAddressLimit(int remoteAddressLimit) {
		this.remoteAddressLimit = remoteAddressLimit;
	}

	public boolean isWikiAttachment() {
		return wikiAttachment;
	}

	public void setWikiAttachment(boolean wikiAttachment) {
		this.wikiAttachment = wikiAttachment;
	}

	public int getWikiAttachmentLimitPerFile() {
		return wikiAttachmentLimitPerFile;
	}

	public void setWikiAttachmentLimitPerFile(int wikiAttachmentLimitPerFile) {
		this.wikiAttachmentLimitPerFile = wikiAttachmentLimitPerFile;
	}

	public int getWikiAttachmentNumLimit() {
		return wikiAttachmentNumLimit;
	}

	public void setWikiAttachmentNumLimit(int wikiAttachmentNumLimit) {
		this.wikiAttachmentNumLimit = wikiAttachmentNumLimit;
	}

	public boolean isFileSharing() {
		return fileSharing;
	}

	public void setFileSharing(boolean fileSharing) {
		this.fileSharing = fileSharing;
	}

	public boolean isSubversion() {
		return subversion;
	}

	public void setSubversion(boolean subversion) {
		this.subversion = subversion;
	}

	public boolean isSubversionExternal() {
		return subversionExternal;
	}

	public void setSubversionExternal(boolean subversionExternal) {
		this.subversionExternal = subversionExternal;
	}

	public boolean isGit() {
		return git;
	}

	public void setGit(boolean git) {
		this.git = git;
	}

	/**
	 * Defaults to 10 * 1024 * 1024 = 10485760 for a new object. copyFromLicenceType or the setter
	 * overwrites it.
	 */
	private int pullRequestAttachmentLimitPerFile = 10 * 1024 * 1024;

	public int getPullRequestAttachmentLimitPerFile() {
		return pullRequestAttachmentLimitPerFile;
	}

	public void setPullRequestAttachmentLimitPerFile(
			int pullRequestAttachmentLimitPerFile) {
		this.pullRequestAttachmentLimitPerFile = pullRequestAttachmentLimitPerFile;
	}

	public int getPullRequestAttachmentNumLimit() {
		return pullRequestAttachmentNumLimit;
	}

	public void setPullRequestAttachmentNumLimit(
			int pullRequestAttachmentNumLimit) {
		this.pullRequestAttachmentNumLimit = pullRequestAttachmentNumLimit;
	}

	/**
	 * Defaults to 50. Field initializers run before any constructor body regardless of where they
	 * sit in the class, so declaring it after its accessors changes nothing.
	 */
	private int pullRequestAttachmentNumLimit = 50;

	/**
	 * The only limit held as a long, so it can exceed the int maximum of 2147483647 that bounds
	 * every other limit.
	 */
	private long storageLimit;

	private boolean gantt;
	private boolean burndown;
	private boolean parentChildIssue;
	private boolean postIssueByMail;
	private boolean newUI;
	private boolean projectGroup;
	private boolean cyreraAccount;
	private boolean attribute;
	private int attributeLimit;

	public long getStorageLimit() {
		return storageLimit;
	}

	public void setStorageLimit(long storageLimit) {
		this.storageLimit = storageLimit;
	}

	public boolean isGantt() {
		return gantt;
	}

	public void setGantt(boolean gantt) {
		this.gantt = gantt;
	}

	public boolean isBurndown() {
		return burndown;
	}

	public void setBurndown(boolean burndown) {
		this.burndown = burndown;
	}

	public boolean isParentChildIssue() {
		return parentChildIssue;
	}

	public void setParentChildIssue(boolean parentChildIssue) {
		this.parentChildIssue = parentChildIssue;
	}

	public boolean isPostIssueByMail() {
		return postIssueByMail;
	}

	public void setPostIssueByMail(boolean postIssueByMail) {
		this.postIssueByMail = postIssueByMail;
	}

	public boolean isNewUI() {
		return newUI;
	}

	public void setNewUI(boolean newUI) {
		this.newUI = newUI;
	}

	public boolean isProjectGroup() {
		return projectGroup;
	}

	public void setProjectGroup(boolean projectGroup) {
		this.projectGroup = projectGroup;
	}

	public boolean isCyreraAccount() {
		return cyreraAccount;
	}

	public void setCyreraAccount(boolean cyreraAccount) {
		this.cyreraAccount = cyreraAccount;
	}

	public boolean isAttribute() {
		return attribute;
	}

	public void setAttribute(boolean attribute) {
		this.attribute = attribute;
	}

	public int getAttributeLimit() {
		return attributeLimit;
	}

	public void setAttributeLimit(int attributeLimit) {
		this.attributeLimit = attributeLimit;
	}

	/**
	 * None of these fields, nor key, are touched by copyFromLicenceType, so they keep their values
	 * when the licence type changes.
	 */
	private Date startedOn;
	private Date limitDate;
	private boolean active;
	private Integer payment;

	/**
	 * payment is an Integer that stays null until set, so compare it with this constant using
	 * equals, not ==.
	 */
	public static final Integer PAYMENT_CREDIT_TRANSFER = 1; // 銀行振込

	private Date subscribedOn;
	private Date trialExpiryDate;
	private int initialCosts;
	private int price;
	private String key;

	public Date getStartedOn() {
		return startedOn;
	}

	public void setStartedOn(Date startedOn) {
		this.startedOn = startedOn;
	}

	public Date getLimitDate() {
		return limitDate;
	}

	public void setLimitDate(Date limitDate) {
		this.limitDate = limitDate;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public Integer getPayment() {
		return payment;
	}

	public void setPayment(Integer payment) {
		this.payment = payment;
	}

	public Date getSubscribedOn() {
		return subscribedOn;
	}

	public void setSubscribedOn(Date subscribedOn) {
		this.subscribedOn = subscribedOn;
	}

	public Date getTrialExpiryDate() {
		return trialExpiryDate;
	}

	/**
	 * Passing a non-null date turns on hasTrial and makes isTrial and isTrialExpired depend on it;
	 * passing null turns both back to false.
	 */
	public void setTrialExpiryDate(Date trailExpiryDate) {
		this.trialExpiryDate = trailExpiryDate;
	}

	public int getInitialCosts() {
		return initialCosts;
	}

	public void setInitialCosts(int initialCosts) {
		this.initialCosts = initialCosts;
	}

	public int getPrice() {
		return price;
	}

	public void setPrice(int price) {
		this.price = price;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		// StringUtils.trim strips leading and trailing whitespace and control characters and
		// returns null for null. For example, "  ABC " is stored as "ABC", so lookups by key are
		// not thrown off by pasted spaces.
		this.key = StringUtils.trim(key);
	}

	/**
	 * Loaded relation object; setLicenceTypeId and copyFromLicenceType do not change it, so it can
	 * disagree with licenceTypeId after either call.
	 */
	private LicenceType licenceType;

	public LicenceType getLicenceType() {
		return licenceType;
	}

	public void setLicenceType(LicenceType licenceType) {
		this.licenceType = licenceType;
	}

	/**
	 * True when licenceTypeId equals any of eight free licence type constants. Each call reads the
	 * id through getLicenceTypeId, and the result depends only on that id, not on the limits or
	 * prices.
	 */
	public boolean isFreeLicence() {
		return LicenceType.FREE_LICENCE_TYPE_ID.equals(getLicenceTypeId())
				|| LicenceType.OLD_FREE_LICENCE_TYPE_ID
						.equals(getLicenceTypeId())
				|| LicenceType.FREE_LICENCE_TYPE_ID_2.equals(getLicenceTypeId())
				|| LicenceType.OVERSEAS_FREE_LICENCE_TYPE_ID
						.equals(getLicenceTypeId())
				|| LicenceType.CHINA_FREE_LICENCE_TYPE_ID
						.equals(getLicenceTypeId())
				|| LicenceType.TAIWAN_FREE_LICENCE_TYPE_ID
						.equals(getLicenceTypeId())
				|| LicenceType.KOREA_FREE_LICENCE_TYPE_ID
						.equals(getLicenceTypeId())
                || LicenceType.VIETNAM_FREE_LICENCE_TYPE_ID
                        .equals(getLicenceTypeId());
	}

	/**
	 * ライセンスタイプの情報をコピーします。
	 * 
	 * @param licenceType
	 */
	public void copyFromLicenceType(LicenceType licenceType) {
		// Delegates with includePrice true, so initialCosts and price are overwritten along with
		// the limits and flags.
		copyFromLicenceType(licenceType, true);
	}

	/**
	 * ライセンスタイプの情報をコピーします。
	 * 
	 * @param licenceType
	 * @param includePrice
	 *            価格をコピーするか否か
	 */
	public void copyFromLicenceType(LicenceType licenceType, boolean includePrice) {
		// The licenceType argument must be non-null: the first dereference here throws
		// NullPointerException. By then nothing has been copied, so the object stays unchanged.
		this.licenceTypeId = licenceType.getId();

		// 各種制限値
		this.projectLimit = licenceType.getProjectLimit();
		this.userLimit = licenceType.getUserLimit();
		this.componentLimit = licenceType.getComponentLimit();
		this.versionLimit = licenceType.getVersionLimit();
		this.issueLimit = licenceType.getIssueLimit();
		this.commentLimit = licenceType.getCommentLimit();
		this.attachmentLimit = licenceType.getAttachmentLimit();
		this.attachmentLimitPerFile = licenceType.getAttachmentLimitPerFile();
		this.attachmentNumLimit = licenceType.getAttachmentNumLimit();
		this.remoteAddress = licenceType.isRemoteAddress();
		this.remoteAddressLimit = licenceType.getRemoteAddressLimit();
		this.wikiAttachment = licenceType.isWikiAttachment();
		this.wikiAttachmentLimitPerFile = licenceType
				.getWikiAttachmentLimitPerFile();
		this.wikiAttachmentNumLimit = licenceType.getWikiAttachmentNumLimit();
		this.fileSharing = licenceType.isFileSharing();
		this.subversion = licenceType.isSubversion();
		this.subversionExternal = licenceType.isSubversionExternal();
		this.git = licenceType.isGit();
		this.pullRequestAttachmentLimitPerFile = licenceType
				.getPullRequestAttachmentLimitPerFile();
		this.pullRequestAttachmentNumLimit = licenceType
				.getPullRequestAttachmentNumLimit();
		this.storageLimit = licenceType.getStorageLimit();
		this.gantt = licenceType.isGantt();
		this.parentChildIssue = licenceType.isParentChildIssue();
		this.postIssueByMail = licenceType.isPostIssueByMail();
		this.cyreraAccount = licenceType.isCyreraAccount();
		this.newUI = licenceType.isNewUI();
		this.projectGroup = licenceType.isProjectGroup();
		this.burndown = licenceType.isBurndown();
		this.attribute = licenceType.isAttribute();
		this.attributeLimit = licenceType.getAttributeLimit();

		// With includePrice false the current prices are kept. For example, price 1000 stays 1000
		// even if the template's price is 2000, while every limit and flag still comes from the
		// template.
		if (includePrice) {
			this.initialCosts = licenceType.getInitialCosts();
			this.price = licenceType.getPrice();
		}
	}

	/**
	 * Matches exactly one constant; a package licence is not counted by isFreeLicence unless its
	 * id is also one of those eight values.
	 */
	public boolean isPackageLicence() {
		return LicenceType.PACKAGE_LICENCE_TYPE_ID.equals(this.licenceTypeId);
	}

	/**
	 * トライアル使用中の場合はtrueを返す。
	 * 
	 */
	public final boolean isTrial() {
		// Without an expiry date the licence is never in trial, which also keeps the addDate call
		// below from receiving null.
		if (!hasTrial()) {
			return false;
		}

		// The trial runs through the whole expiry day. Today is compared with the day after
		// expiry: with expiry on day 10, today on day 10 is before day 11 and gives true, while
		// day 11 gives false.
		return DateUtil.today().before(
				DateUtil.addDate(this.trialExpiryDate, 1));
	}

	/**
	 * トライアルの期限が設定されていて、その期限が切れている場合にtrueを返す。
	 * 
	 */
	public final boolean isTrialExpired() {
		if (!hasTrial()) {
			return false;
		}

		// Uses a strict after, so on the expiry day itself this gives false while isTrial gives
		// true. From the next day, isTrial is false and this is true.
		return DateUtil.today().after(this.trialExpiryDate);
	}

	/**
	 * トライアルの期限が設定されている場合にtrueを返す。
	 * 
	 */
	public final boolean hasTrial() {
		// These three trial checks are final, so subclasses cannot change the rule that a null
		// trialExpiryDate means no trial.
		return this.trialExpiryDate != null;
	}

	/**
	 * Prints every limit, flag, date, price and key, then the Entity text; the licenceType object
	 * is not included, and newUI is read through isNewUI() rather than the field.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("spaceId=").append(spaceId);
		sb.append(",");
		sb.append("licenceTypeId=").append(licenceTypeId);
		sb.append(",");
		sb.append("projectLimit=").append(projectLimit);
		sb.append(",");
		sb.append("userLimit=").append(userLimit);
		sb.append(",");
		sb.append("componentLimit=").append(componentLimit);
		sb.append(",");
		sb.append("versionLimit=").append(versionLimit);
		sb.append(",");
		sb.append("issueLimit=").append(issueLimit);
		sb.append(",");
		sb.append("commentLimit=").append(commentLimit);
		sb.append(",");
		sb.append("attachmentLimit=").append(attachmentLimit);
		sb.append(",");
		sb.append("attachmentLimitPerFile=").append(attachmentLimitPerFile);
		sb.append(",");
		sb.append("attachmentNumLimit=").append(attachmentNumLimit);
		sb.append(",");
		sb.append("remoteAddress=").append(remoteAddress);
		sb.append(",");
		sb.append("remoteAddressLimit=").append(remoteAddressLimit);
		sb.append(",");
		sb.append("wikiAttachment=").append(wikiAttachment);
		sb.append(",");
		sb.append("wikiAttachmentLimitPerFile=").append(
				wikiAttachmentLimitPerFile);
		sb.append(",");
		sb.append("wikiAttachmentNumLimit=").append(wikiAttachmentNumLimit);
		sb.append(",");
		sb.append("fileSharing=").append(fileSharing);
		sb.append(",");
		sb.append("subversion=").append(subversion);
		sb.append(",");
		sb.append("subversionExternal=").append(subversionExternal);
		sb.append(",");
		sb.append("git=").append(git);
		sb.append(",");
		sb.append("pullRequestAttachmentLimitPerFile=").append(
				pullRequestAttachmentLimitPerFile);
		sb.append(",");
		sb.append("pullRequestAttachmentNumLimit=").append(
				pullRequestAttachmentNumLimit);
		sb.append(",");
		sb.append("storageLimit=").append(storageLimit);
		sb.append(",");
		sb.append("gantt=").append(gantt);
		sb.append(",");
		sb.append("burndown=").append(burndown);
		sb.append(",");
		sb.append("parentChildIssue=").append(parentChildIssue);
		sb.append(",");
		sb.append("postIssueByMail=").append(postIssueByMail);
		sb.append(",");
		sb.append("newUI=").append(isNewUI());
		sb.append(",");
		sb.append("cyreraAccount=").append(cyreraAccount);
		sb.append(",");
		sb.append("projectGroup=").append(projectGroup);
		sb.append(",");
		sb.append("attribute=").append(attribute);
		sb.append(",");
		sb.append("attributeLimit=").append(attributeLimit);
		sb.append(",");
		sb.append("startedOn=").append(startedOn);
		sb.append(",");
		sb.append("limitDate=").append(limitDate);
		sb.append(",");
		sb.append("active=").append(active);
		sb.append(",");
		sb.append("payment=").append(payment);
		sb.append(",");
		sb.append("subscribedOn=").append(subscribedOn);
		sb.append(",");
		sb.append("trialExpiryDate=").append(trialExpiryDate);
		sb.append(",");
		sb.append("initialCosts=").append(initialCosts);
		sb.append(",");
		sb.append("price=").append(price);
		sb.append(",");
		sb.append("key=").append(key);

		sb.append(",");
		sb.append(super.toString());
		return sb.toString();
	}

}
