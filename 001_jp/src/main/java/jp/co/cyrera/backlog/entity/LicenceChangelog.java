/*
 * Carries one record of a space's licence: usage limits, feature flags, start, end and trial
 * dates, payment and pricing, plus the record's own id and change time. copyFromLicence fills 38
 * of the 41 fields from a Licence in one pass. It leaves id, changedOn and the LicenceType object
 * to be set through their setters. Every other member is a plain getter/setter pair with no
 * validation, so any int, including a negative one, is stored as given. toString writes the fields
 * as comma-separated name=value pairs in declaration order and ends with the superclass's text.
 */
package jp.co.cyrera.backlog.entity;

import java.io.Serializable;
import java.util.Date;

public class LicenceChangelog extends Entity implements Identity, Serializable {

	/**
	 * Pinned so that serialized instances stay readable after compatible edits to the class;
	 * changing the value makes streams written with the old value fail to deserialize.
	 */
	private static final long	serialVersionUID	= 4924570041685536661L;

	public static final String	TABLE	= "licence_changelog";

	/**
	 * Relation index 0 and its key string, which pairs LICENCE_TYPE_ID with ID. By their names
	 * they describe how licenceTypeId links to a LicenceType. Nothing in this class reads them, so
	 * they matter only to code that looks them up by these names.
	 */
	public static final int		licenceType_RELNO	= 0;
	public static final String	licenceType_RELKEYS	= "LICENCE_TYPE_ID:ID";

	/**
	 * id and changedOn describe this log record itself rather than the licence, which is why
	 * copyFromLicence never writes them.
	 */
	private Integer				id;
	private Date				changedOn;
	/**
	 * Boxed ids are null until set or copied, unlike the int limits below, which start at 0.
	 */
	private Integer				spaceId;
	private Integer				licenceTypeId;
	/**
	 * Every int limit starts at 0 until set or copied, and this class gives 0 no special meaning.
	 * Whether 0 means none or unlimited is decided by whatever code reads it.
	 */
	private int					projectLimit;
	private int					userLimit;
	private int					componentLimit;
	private int					versionLimit;
	private int					issueLimit;
	private int					commentLimit;
	private int					attachmentLimit;
	private int					attachmentLimitPerFile;
	private int					attachmentNumLimit;
	/**
	 * The flag and remoteAddressLimit are set independently. Nothing here forces the limit to 0
	 * when the flag is false, or the reverse.
	 */
	private boolean				remoteAddress;
	private int					remoteAddressLimit;
	private boolean				wikiAttachment;
	private int					wikiAttachmentLimitPerFile;
	private int					wikiAttachmentNumLimit;
	private boolean				fileSharing;
	private boolean				subversion;
	private boolean				subversionExternal;
	private boolean				git;
	private int					pullRequestAttachmentLimitPerFile;
	private int					pullRequestAttachmentNumLimit;
	/**
	 * The only long limit, so unlike the int limits it can hold values above 2147483647;
	 * copyFromLicence and toString keep the full width.
	 */
	private long				storageLimit;
	private boolean				gantt;
	private boolean				burndown;
	private boolean				parentChildIssue;
	private boolean				postIssueByMail;
	private boolean				cyreraAccount;
	private boolean				attribute;
	private int					attributeLimit;
	/**
	 * The date fields hold whatever Date references they are given or copied. No defensive copy is
	 * made, so a later change to the source Date shows up here as well.
	 */
	private Date				startedOn;
	private Date				limitDate;
	private boolean				active;
	/**
	 * Boxed, so payment can be null when unknown, whereas initialCosts and price are int and read
	 * 0 when never set.
	 */
	private Integer				payment;
	private Date				subscribedOn;
	private Date				trialExpiryDate;
	private int					initialCosts;
	private int					price;
	/**
	 * Kept separate from licenceTypeId: setting either one leaves the other unchanged, so a caller
	 * that needs both consistent must set both. copyFromLicence fills only the id, and toString
	 * leaves this object out.
	 */
	private LicenceType			licenceType;

	/**
	 * Implements Identity, so code working through that interface reads and writes this id; it is
	 * null until assigned.
	 */
	@Override
	public Integer getId() {
		return id;
	}

	@Override
	public void setId(Integer id) {
		this.id = id;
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

	/**
	 * スペースの識別に使用するIDを取得します。
	 *
	 * @return スペースの識別に使用するID
	 */
	public Integer getSpaceId() {
		return spaceId;
	}

	/**
	 * スペースの識別に使用するIDを設定します。
	 *
	 * @param spaceId スペースの識別に使用するID
	 */
	public void setSpaceId(Integer spaceId) {
		this.spaceId = spaceId;
	}

	/**
	 * ライセンスタイプIDを取得します。
	 *
	 * @return
	 */
	public Integer getLicenceTypeId() {
		return licenceTypeId;
	}

	/**
	 * ライセンスタイプIDを設定します。
	 *
	 * @param licenceTypeId 設定するライセンスタイプID
	 */
	public void setLicenceTypeId(Integer licenceTypeId) {
		this.licenceTypeId = licenceTypeId;
	}

	/**
	 * プロジェクト数上限を取得します。
	 *
	 * @return
	 */
	public int getProjectLimit() {
		return projectLimit;
	}

	/**
	 * プロジェクト数上限を設定します。
	 *
	 * @param projectLimit 設定するプロジェクト数上限
	 */
	public void setProjectLimit(int projectLimit) {
		this.projectLimit = projectLimit;
	}

	/**
	 * ユーザ数制限を取得します。
	 *
	 * @return
	 */
	public int getUserLimit() {
		return userLimit;
	}

	/**
	 * ユーザ数制限を設定します。
	 *
	 * @param userLimit 設定するユーザ数制限
	 */
	public void setUserLimit(int userLimit) {
		this.userLimit = userLimit;
	}

	/**
	 * コンポーネント制限を取得します。
	 *
	 * @return
	 */
	public int getComponentLimit() {
		return componentLimit;
	}

	/**
	 * コンポーネント制限を設定します。
	 *
	 * @param componentLimit 設定するコンポーネント制限
	 */
	public void setComponentLimit(int componentLimit) {
		this.componentLimit = componentLimit;
	}

	/**
	 * バージョン制限を取得します。
	 *
	 * @return
	 */
	public int getVersionLimit() {
		return versionLimit;
	}

	/**
	 * バージョン制限を設定します。
	 *
	 * @param versionLimit 設定するバージョン制限
	 */
	public void setVersionLimit(int versionLimit) {
		this.versionLimit = versionLimit;
	}

	/**
	 * 課題制限を取得します。
	 *
	 * @return
	 */
	public int getIssueLimit() {
		return issueLimit;
	}

	/**
	 * 課題制限を設定します。
	 *
	 * @param issueLimit 設定する課題制限
	 */
	public void setIssueLimit(int issueLimit) {
		this.issueLimit = issueLimit;
	}

	/**
	 * コメント制限を取得します。
	 *
	 * @return
	 */
	public int getCommentLimit() {
		return commentLimit;
	}

	/**
	 * コメント制限を設定します。
	 *
	 * @param commentLimit 設定するコメント制限
	 */
	public void setCommentLimit(int commentLimit) {
		this.commentLimit = commentLimit;
	}

	/**
	 * 添付ファイル合計サイズ上限を取得します。
	 *
	 * @return 添付ファイル合計サイズ上限
	 */
	public int getAttachmentLimit() {
		return attachmentLimit;
	}

	/**
	 * 添付ファイル合計サイズ上限を設定します。
	 *
	 * @param attachmentLimit 設定する添付ファイル合計サイズ上限
	 */
	public void setAttachmentLimit(int attachmentLimit) {
		this.attachmentLimit = attachmentLimit;
	}

	/**
	 * 添付ファイルサイズ上限(1ファイル)を取得します。
	 *
	 * @return
	 */
	public int getAttachmentLimitPerFile() {
		return attachmentLimitPerFile;
	}

	/**
	 * 添付ファイルサイズ上限(1ファイル)を設定します。
	 *
	 * @param attachmentLimitPerFile 設定する添付ファイルサイズ上限(1ファイル)
	 */
	public void setAttachmentLimitPerFile(int attachmentLimitPerFile) {
		this.attachmentLimitPerFile = attachmentLimitPerFile;
	}

	/**
	 * アタッチメント数制限を取得します。
	 *
	 * @return
	 */
	public int getAttachmentNumLimit() {
		return attachmentNumLimit;
	}

	/**
	 * アタッチメント数制限を設定します。
	 *
	 * @param attachmentNumLimit 設定するアタッチメント数制限
	 */
	public void setAttachmentNumLimit(int attachmentNumLimit) {
		this.attachmentNumLimit = attachmentNumLimit;
	}

	/**
	 * アクセス元IPアドレス制限を取得します。<br/>
	 * true:利用可 false:不可
	 *
	 * @return
	 */
	public boolean isRemoteAddress() {
		return remoteAddress;
	}

	/**
	 * アクセス元IPアドレス制限を設定します。<br/>
	 * true:利用可 false:不可
	 *
	 * @param remoteAddress 設定するアクセス元IPアドレス制限
	 */
	public void setRemoteAddress(boolean remoteAddress) {
		this.remoteAddress = remoteAddress;
	}

	/**
	 * アクセス元IPアドレス制限上限を取得します。
	 *
	 * @return
	 */
	public int getRemoteAddressLimit() {
		return remoteAddressLimit;
	}

	/**
	 * アクセス元IPアドレス制限上限を設定します。
	 *
	 * @param remoteAddressLimit 設定するアクセス元IPアドレス制限上限
	 */
	public void setRemoteAddressLimit(int remoteAddressLimit) {
		this.remoteAddressLimit = remoteAddressLimit;
	}

	/**
	 * Wiki添付ファイル制限を取得します。<br/>
	 * true:利用可 false:利用不可
	 *
	 * @return
	 */
	public boolean isWikiAttachment() {
		return wikiAttachment;
	}

	/**
	 * Wiki添付ファイル制限を設定します。<br/>
	 * true:利用可 false:利用不可
	 *
	 * @param wikiAttachment 設定するWiki添付ファイル制限
	 */
	public void setWikiAttachment(boolean wikiAttachment) {
		this.wikiAttachment = wikiAttachment;
	}

	/**
	 * Wikiの添付ファイルサイズ上限(1ファイル)を取得します。
	 *
	 * @return
	 */
	public int getWikiAttachmentLimitPerFile() {
		return wikiAttachmentLimitPerFile;
	}

	/**
	 * Wikiの添付ファイルサイズ上限(1ファイル)を設定します。
	 *
	 * @param wikiAttachmentLimitPerFile 設定するWikiの添付ファイルサイズ上限(1ファイル)
	 */
	public void setWikiAttachmentLimitPerFile(int wikiAttachmentLimitPerFile) {
		this.wikiAttachmentLimitPerFile = wikiAttachmentLimitPerFile;
	}

	/**
	 * Wikiの添付ファイル数制限を取得します。
	 *
	 * @return
	 */
	public int getWikiAttachmentNumLimit() {
		return wikiAttachmentNumLimit;
	}

	/**
	 * Wikiの添付ファイル数制限を設定します。
	 *
	 * @param wikiAttachmentNumLimit 設定するWikiの添付ファイル数制限
	 */
	public void setWikiAttachmentNumLimit(int wikiAttachmentNumLimit) {
		this.wikiAttachmentNumLimit = wikiAttachmentNumLimit;
	}

	/**
	 * ファイル共有制限を取得します。<br/>
	 * true:利用可 false:利用不可
	 *
	 * @return
	 */
	public boolean isFileSharing() {
		return fileSharing;
	}

	/**
	 * ファイル共有制限を設定します。<br/>
	 * true:利用可 false:利用不可
	 *
	 * @param fileSharing 設定するファイル共有制限
	 */
	public void setFileSharing(boolean fileSharing) {
		this.fileSharing = fileSharing;
	}

	/**
	 * subversion制限を取得します。<br/>
	 * true:利用可 false:不可
	 *
	 * @return
	 */
	public boolean isSubversion() {
		return subversion;
	}

	/**
	 * subversion制限を設定します。<br/>
	 * true:利用可 false:不可
	 *
	 * @param subversion 設定するsubversion制限
	 */
	public void setSubversion(boolean subversion) {
		this.subversion = subversion;
	}

	/**
	 * subversion外部リポジトリ制限を取得します。<br/>
	 * true:利用可 false:不可
	 *
	 * @return
	 */
	public boolean isSubversionExternal() {
		return subversionExternal;
	}

	/**
	 * subversion外部リポジトリ制限を設定します。<br/>
	 * true:利用可 false:不可
	 *
	 * @param subversionExternal 設定するsubversion外部リポジトリ制限
	 */
	public void setSubversionExternal(boolean subversionExternal) {
		this.subversionExternal = subversionExternal;
	}

	/**
	 * Git制限を取得します。<br/>
	 * true:利用可 false:不可
	 *
	 * @return
	 */
	public boolean isGit() {
		return git;
	}

	/**
	 * Git制限を設定します。<br/>
	 * true:利用可 false:不可
	 *
	 * @param git 設定するGit制限
	 */
	public void setGit(boolean git) {
		this.git = git;
	}

	/**
	 * プルリクの添付ファイルサイズ上限(1ファイル)を取得します。
	 *
	 * @return
	 */
	public int getPullRequestAttachmentLimitPerFile() {
		return pullRequestAttachmentLimitPerFile;
	}

	/**
	 * Stores the per-file pull request attachment limit with no range check; this setter and the
	 * next carry no description of their own.
	 */
	public void setPullRequestAttachmentLimitPerFile(
			int pullRequestAttachmentLimitPerFile) {
		this.pullRequestAttachmentLimitPerFile = pullRequestAttachmentLimitPerFile;
	}

	/**
	 * プルリクの添付ファイル数制限を取得します。
	 *
	 * @return
	 */
	public int getPullRequestAttachmentNumLimit() {
		return pullRequestAttachmentNumLimit;
	}

	/**
	 * Stores the pull request attachment count limit as given, with no range check.
	 */
	public void setPullRequestAttachmentNumLimit(
			int pullRequestAttachmentNumLimit) {
		this.pullRequestAttachmentNumLimit = pullRequestAttachmentNumLimit;
	}

	/**
	 * ストレージ制限を取得します。
	 *
	 * @return
	 */
	public long getStorageLimit() {
		return storageLimit;
	}

	/**
	 * ストレージ制限を設定します。
	 *
	 * @param storageLimit 設定するストレージ制限
	 */
	public void setStorageLimit(long storageLimit) {
		this.storageLimit = storageLimit;
	}

	/**
	 * ガント制限を取得します。<br/>
	 * true:利用可 false:利用不可
	 *
	 * @return
	 */
	public boolean isGantt() {
		return gantt;
	}

	/**
	 * ガント制限を設定します。<br/>
	 * true:利用可 false:利用不可
	 *
	 * @param gantt 設定するガント制限
	 */
	public void setGantt(boolean gantt) {
		this.gantt = gantt;
	}

	/**
	 * バーンダウン制限を取得します。<br/>
	 * true:利用可 false:利用不可
	 *
	 * @return
	 */
	public boolean isBurndown() {
		return burndown;
	}

	/**
	 * バーンダウン制限を設定します。<br/>
	 * true:利用可 false:利用不可
	 *
	 * @param burndown 設定するバーンダウン制限
	 */
	public void setBurndown(boolean burndown) {
		this.burndown = burndown;
	}

	/**
	 * 親子課題制限を取得します。<br/>
	 * true:利用可 false:利用不可
	 *
	 * @return
	 */
	public boolean isParentChildIssue() {
		return parentChildIssue;
	}

	/**
	 * 親子課題制限を設定します。<br/>
	 * true:利用可 false:利用不可
	 *
	 * @param parentChildIssue 設定する親子課題制限
	 */
	public void setParentChildIssue(boolean parentChildIssue) {
		this.parentChildIssue = parentChildIssue;
	}

	/**
	 * メールから課題登録制限を取得します。<br/>
	 * true:利用可 false:利用不可
	 *
	 * @return
	 */
	public boolean isPostIssueByMail() {
		return postIssueByMail;
	}

	/**
	 * メールから課題登録制限を設定します。<br/>
	 * true:利用可 false:利用不可
	 *
	 * @param postIssueByMail 設定するメールから課題登録制限
	 */
	public void setPostIssueByMail(boolean postIssueByMail) {
		this.postIssueByMail = postIssueByMail;
	}

	/**
	 * 信頼できるドメインからのアカウント登録制限を取得します。<br/>
	 * true:利用可 false:利用不可
	 *
	 * @return
	 */
	public boolean isCyreraAccount() {
		return cyreraAccount;
	}

	/**
	 * 信頼できるドメインからのアカウント登録制限を設定します。<br/>
	 * true:利用可 false:利用不可
	 *
	 * @param cyreraAccount 設定する信頼できるドメインからのアカウント登録制限
	 */
	public void setCyreraAccount(boolean cyreraAccount) {
		this.cyreraAccount = cyreraAccount;
	}
	/**
	 * Flag paired with attributeLimit. As with the remote address pair, the two are stored
	 * independently, and copyFromLicence copies both.
	 */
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
	 * 利用開始日時を取得します。
	 *
	 * @return 利用開始日時
	 */
	public Date getStartedOn() {
		return startedOn;
	}

	/**
	 * 利用開始日時を設定します。
	 * @param startedOn 設定する利用開始日時
	 */
	public void setStartedOn(Date startedOn) {
		this.startedOn = startedOn;
	}

	/**
	 * 利用終了日時を取得します。
	 *
	 * @return 利用終了日時
	 */
	public Date getLimitDate() {
		return limitDate;
	}

	/**
	 * 利用終了日時を設定します。
	 * @param end 設定する利用終了日時
	 */
	public void setLimitDate(Date end) {
		this.limitDate = end;
	}

	/**
	 * アクティブかどうかを取得します。
	 *
	 * @return アクティブかどうか
	 */
	public boolean isActive() {
		return active;
	}

	/**
	 * アクティブかどうかを設定します。
	 *
	 * @param active 設定するアクティブかどうか
	 */
	public void setActive(boolean active) {
		this.active = active;
	}

	/**
	 * 支払いを取得します。
	 *
	 * @return 支払い
	 */
	public Integer getPayment() {
		return payment;
	}

	/**
	 * 支払いを設定します。
	 * @param payment 設定する支払い
	 */
	public void setPayment(Integer payment) {
		this.payment = payment;
	}

	/**
	 * 申込日を取得します。
	 *
	 * @return 申込日
	 */
	public Date getSubscribedOn() {
		return subscribedOn;
	}

	/**
	 * 申込日を設定します。
	 * @param subscribedOn 設定する申込日
	 */
	public void setSubscribedOn(Date subscribedOn) {
		this.subscribedOn = subscribedOn;
	}

	/**
	 * トライアル期限日を取得します。
	 *
	 * @return トライアル期限日
	 */
	public Date getTrialExpiryDate() {
		return trialExpiryDate;
	}

	/**
	 * トライアル期限日を設定します。
	 * @param trailExpiryDate 設定するトライアル期限日
	 */
	public void setTrialExpiryDate(Date trailExpiryDate) {
		this.trialExpiryDate = trailExpiryDate;
	}

	/**
	 * 初期費用を取得します。
	 *
	 * @return 初期費用
	 */
	public int getInitialCosts() {
		return initialCosts;
	}

	/**
	 * 初期費用を設定します。
	 *
	 * @param initialCosts 設定する初期費用
	 */
	public void setInitialCosts(int initialCosts) {
		this.initialCosts = initialCosts;
	}

	/**
	 * 価格を取得します。
	 *
	 * @return 価格
	 */
	public int getPrice() {
		return price;
	}

	/**
	 * 価格を設定します。
	 *
	 * @param price 設定する価格
	 */
	public void setPrice(int price) {
		this.price = price;
	}

	/**
	 * Null unless setLicenceType was called, because copyFromLicence copies only licenceTypeId and
	 * never this object.
	 */
	public LicenceType getLicenceType() {
		return licenceType;
	}

	/**
	 * @param licenceType 設定する licenceType
	 */
	public void setLicenceType(LicenceType licenceType) {
		this.licenceType = licenceType;
	}

	/**
	 * Overwrites every field except id, changedOn and licenceType with the matching value from
	 * licence. Each target field is assigned exactly once, and no assignment reads another field
	 * of this object, so the order of the lines does not change the result. Calling it twice with
	 * the same licence gives the same state. licence must be non-null.
	 */
	public void copyFromLicence(Licence licence) {
		// This is the first dereference of licence, so a null argument throws NullPointerException
		// here, before any field has been changed.
		this.spaceId = licence.getSpaceId();
		this.licenceTypeId = licence.getLicenceTypeId();
		this.projectLimit = licence.getProjectLimit();
		this.userLimit = licence.getUserLimit();
		this.componentLimit = licence.getCommentLimit();
		this.versionLimit = licence.getVersionLimit();
		this.issueLimit = licence.getIssueLimit();
		this.commentLimit = licence.getCommentLimit();
		this.attachmentLimit = licence.getAttachmentLimit();
		this.attachmentLimitPerFile = licence.getAttachmentLimitPerFile();
		this.attachmentNumLimit = licence.getAttachmentNumLimit();
		this.remoteAddress = licence.isRemoteAddress();
		this.remoteAddressLimit = licence.getRemoteAddressLimit();
		this.wikiAttachment = licence.isWikiAttachment();
		this.wikiAttachmentLimitPerFile = licence.getWikiAttachmentLimitPerFile();
		this.wikiAttachmentNumLimit = licence.getWikiAttachmentNumLimit();
		this.fileSharing = licence.isFileSharing();
		this.subversion = licence.isSubversion();
		this.subversionExternal = licence.isSubversionExternal();
		this.git = licence.isGit();
		this.pullRequestAttachmentLimitPerFile = licence.getPullRequestAttachmentLimitPerFile();
		this.pullRequestAttachmentNumLimit = licence.getPullRequestAttachmentNumLimit();
		// Copied into the long field, keeping values wider than an int.
		this.storageLimit = licence.getStorageLimit();
		this.gantt = licence.isGantt();
		this.burndown = licence.isBurndown();
		this.attribute = licence.isAttribute();
		this.attributeLimit = licence.getAttributeLimit();
		// The four dates from the licence are stored by reference, so this record shares those
		// Date objects with the licence, or with whatever its getters return.
		this.startedOn = licence.getStartedOn();
		this.limitDate = licence.getLimitDate();
		this.active = licence.isActive();
		this.payment = licence.getPayment();
		this.subscribedOn = licence.getSubscribedOn();
		this.trialExpiryDate = licence.getTrialExpiryDate();
		this.initialCosts = licence.getInitialCosts();
		this.price = licence.getPrice();
		// These three flags come last but are assigned once each like the rest, so moving them
		// changes nothing.
		this.parentChildIssue = licence.isParentChildIssue();
		this.postIssueByMail = licence.isPostIssueByMail();
		this.cyreraAccount = licence.isCyreraAccount();
	}

	/**
	 * Prints the fields in declaration order and leaves out the LicenceType object. A new instance
	 * starts "id=null,changedOn=null,spaceId=null,licenceTypeId=null,projectLimit=0", with
	 * booleans shown as false and the Integer payment as null until set.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("id=").append(id);
		sb.append(',');
		sb.append("changedOn=").append(changedOn);
		sb.append(',');
		sb.append("spaceId=").append(spaceId);
		sb.append(',');
		sb.append("licenceTypeId=").append(licenceTypeId);
		sb.append(',');
		sb.append("projectLimit=").append(projectLimit);
		sb.append(',');
		sb.append("userLimit=").append(userLimit);
		sb.append(',');
		sb.append("componentLimit=").append(componentLimit);
		sb.append(',');
		sb.append("versionLimit=").append(versionLimit);
		sb.append(',');
		sb.append("issueLimit=").append(issueLimit);
		sb.append(',');
		sb.append("commentLimit=").append(commentLimit);
		sb.append(',');
		sb.append("attachmentLimit=").append(attachmentLimit);
		sb.append(',');
		sb.append("attachmentLimitPerFile=").append(attachmentLimitPerFile);
		sb.append(',');
		sb.append("attachmentNumLimit=").append(attachmentNumLimit);
		sb.append(',');
		sb.append("remoteAddress=").append(remoteAddress);
		sb.append(',');
		sb.append("remoteAddressLimit=").append(remoteAddressLimit);
		sb.append(',');
		sb.append("wikiAttachment=").append(wikiAttachment);
		sb.append(',');
		sb.append("wikiAttachmentLimitPerFile=").append(wikiAttachmentLimitPerFile);
		sb.append(',');
		sb.append("wikiAttachmentNumLimit=").append(wikiAttachmentNumLimit);
		sb.append(',');
		sb.append("fileSharing=").append(fileSharing);
		sb.append(',');
		sb.append("subversion=").append(subversion);
		sb.append(',');
		sb.append("subversionExternal=").append(subversionExternal);
		sb.append(',');
		sb.append("git=").append(git);
		sb.append(',');
		sb.append("pullRequestAttachmentLimitPerFile=").append(pullRequestAttachmentLimitPerFile);
		sb.append(',');
		sb.append("pullRequestAttachmentNumLimit=").append(pullRequestAttachmentNumLimit);
		sb.append(',');
		// Printed as a full long value, so large storage limits are shown without truncation.
		sb.append("storageLimit=").append(storageLimit);
		sb.append(',');
		sb.append("gantt=").append(gantt);
		sb.append(',');
		sb.append("burndown=").append(burndown);
		sb.append(',');
		sb.append("parentChildIssue=").append(parentChildIssue);
		sb.append(',');
		sb.append("postIssueByMail=").append(postIssueByMail);
		sb.append(',');
		sb.append("cyreraAccount=").append(cyreraAccount);
		sb.append(',');
		sb.append("attribute=").append(attribute);
		sb.append(',');
		sb.append("attributeLimit=").append(attributeLimit);
		sb.append(',');
		sb.append("startedOn=").append(startedOn);
		sb.append(',');
		sb.append("limitDate=").append(limitDate);
		sb.append(',');
		sb.append("active=").append(active);
		sb.append(',');
		sb.append("payment=").append(payment);
		sb.append(',');
		sb.append("subscribedOn=").append(subscribedOn);
		sb.append(',');
		sb.append("trialExpiryDate=").append(trialExpiryDate);
		sb.append(',');
		sb.append("initialCosts=").append(initialCosts);
		sb.append(',');
		sb.append("price=").append(price);
		sb.append(',');
		// The superclass's text comes after a final comma, so the output always ends with whatever
		// Entity's toString returns.
		sb.append(super.toString());
		return sb.toString();
	}

}
