package jp.co.cyrera.backlog.entity;

import java.io.Serializable;

import jp.co.cyrera.backlog.util.TextProviderUtil;

/**
 * Represents an resource of the LICENCE_TYPE table.
 * 
 * @see jp.co.cyrera.backlog.util.TextProviderUtil
 */
public class LicenceType extends Entity implements Serializable, Identity, Namable {

    /**
     * an serialVersionUID
     */
    private static final long serialVersionUID = 3271490314674917994L;

    /**
     * a旧フリー制限プランID
     */
    public static final Integer OLD_FREE_LICENCE_TYPE_ID = new Integer(1);

    /**
     * b日本フリー制限プランID
     */
    public static final Integer FREE_LICENCE_TYPE_ID = new Integer(10);

    /**
     * 日本フリー制限プランID
     */
    public static final Integer FREE_LICENCE_TYPE_ID_2 = new Integer(11);

    /**
     * c海外フリー制限プランID
     */
    public static final Integer OVERSEAS_FREE_LICENCE_TYPE_ID = new Integer(12);

    /**
     * c中国フリー制限プランID
     */
    public static final Integer CHINA_FREE_LICENCE_TYPE_ID = new Integer(13);

    /**
     * c台湾フリー制限プランID
     */
    public static final Integer TAIWAN_FREE_LICENCE_TYPE_ID = new Integer(14);

    /**
     * c韓国フリー制限プランID
     */
    public static final Integer KOREA_FREE_LICENCE_TYPE_ID = new Integer(15);

    /**
     * cベトナムフリー制限プランID
     */
    public static final Integer VIETNAM_FREE_LICENCE_TYPE_ID = new Integer(16);

    /**
     * dパッケージプランID
     */
    public static final Integer PACKAGE_LICENCE_TYPE_ID = new Integer(100);
    /**
     * Name of the backing table; it must stay in step with the LICENCE_TYPE table this class
     * describes.
     */
    public static final String TABLE = "licence_type";

    /**
     * Relation number 0 is the only relation declared in this class: the one to ServiceType
     * through serviceTypeId and serviceType.
     */
    public static final int serviceType_RELNO = 0;
    /**
     * Keys are written as column:column, pairing SERVICE_TYPE_ID here with ID on the service type
     * side; renaming either column means editing this string.
     */
    public static final String serviceType_RELKEYS = "SERVICE_TYPE_ID:ID";

    /**
     * Serial Number.
     */
    private Integer id;

    /**
     * Name.
     */
    private String name;

    /**
     * Maximum Projects.
     */
    private int projectLimit;

    /**
     * Maximum Users.
     */
    private int userLimit;

    /**
     * Max number of component.
     */
    private int componentLimit;

    /**
     * Max number of version.
     */
    private int versionLimit;

    /**
     * Max number of issue.
     */
    private int issueLimit;

    /**
     * Max number of comment.
     */
    private int commentLimit;

    /**
     * Maximum Attachment Size(MiB).
     */
    private int attachmentLimit;

    /**
     * Maximum Attachment Size per File(MiB).
     */
    private int attachmentLimitPerFile;

    /**
     * Maximum Number of Attachment File.
     */
    private int attachmentNumLimit;

    /**
     * ウェブブラウザでの利用を制限する.
     */
    private boolean remoteAddress;

    /**
     * 利用を許可するアドレス数.
     */
    private int remoteAddressLimit;

    /**
     * Wiki attachment permissions.
     */
    private boolean wikiAttachment;

    /**
     * Limit Wiki attachment size per file.
     */
    private int wikiAttachmentLimitPerFile;

    /**
     * Number restrictions Wiki attachment.
     */
    private int wikiAttachmentNumLimit;

    /**
     * File-sharing permissions.
     */
    private boolean fileSharing;

    /**
     * Subversion permissions.
     */
    private boolean subversion;

    /**
     * Subversion external authentication permissions.
     */
    private boolean subversionExternal;

    /**
     * Git permissions.
     */
    private boolean git;

    /**
     * Limit Git pull request attachment size per file.
     */
    private int pullRequestAttachmentLimitPerFile;

    /**
     * Number restrictions Git pull request attachment.
     */
    private int pullRequestAttachmentNumLimit;

    /**
     * Storage capacity(GiB).
     */
    private long storageLimit;

    /**
     * Gantt Chart permissions.
     */
    private boolean gantt;

    /**
     * Burndown Chart permissions.
     */
    private boolean burndown;

    /**
     * Parent-Child Issue permissions.
     */
    private boolean parentChildIssue;

    /**
     * Mail submission issue permissions.
     */
    private boolean postIssueByMail;

    /**
     * New UI permissions.
     */
    private boolean newUI;

    /**
     * Project group permissions.
     */
    private boolean projectGroup;

    /**
     * Cyrera account login permissions.
     */
    private boolean cyreraAccount;

    /**
     * Custom attribute permissions.
     */
    private boolean attribute;

    /**
     * Custom attribute.
     */
    private int attributeLimit;

    /**
     * Initial costs(JPY).
     */
    private int initialCosts;

    /**
     * Price(JPY).
     */
    private int price;

    /**
     * Can choose in the screen.
     */
    private boolean selectable;

    /**
     * サービス種別IDのプロパティ.
     */
    private Integer serviceTypeId;

    /**
     * サービス種別のプロパティ.
     */
    private ServiceType serviceType;

    /**
     * idを取得する。
     * 
     * @return id
     * @see #setId
     */
    @Override
    public Integer getId() {
        // Null until the entity is given an id. isNotPackageLicence needs it set, while
        // getLocalizedLabel and equals accept a null id.
        return id;
    }

    /**
     * idを設定する.
     * 
     * @param id
     * @see #getId
     */
    @Override
    public void setId(Integer id) {
        this.id = id;
    }

    /**
     * nameを取得する。
     * 
     * @return name
     * @see #setName
     */
    @Override
    public String getName() {
        // Implements Namable with the stored name; for the text shown to users in the current
        // locale, see getLocalizedLabel.
        return name;
    }

    /**
     * nameを設定する.
     * 
     * @param name
     * @see #getName
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * projectLimitを取得する。
     * 
     * @return projectLimit
     * @see #setProjectLimit
     */
    public int getProjectLimit() {
        // Plan limits are plain ints and no value is treated specially in this class, so whatever
        // zero or a negative value means is decided by the callers.
        return projectLimit;
    }

    /**
     * projectLimitを設定する.
     * 
     * @param projectLimit
     * @see #getProjectLimit
     */
    public void setProjectLimit(int projectLimit) {
        this.projectLimit = projectLimit;
    }

    /**
     * userLimitを取得する。
     * 
     * @return userLimit
     * @see #setUserLimit
     */
    public int getUserLimit() {
        return userLimit;
    }

    /**
     * userLimitを設定する.
     * 
     * @param userLimit
     * @see #getUserLimit
     */
    public void setUserLimit(int userLimit) {
        this.userLimit = userLimit;
    }

    /**
     * componentLimitを取得する。
     * 
     * @return componentLimit
     * @see #setComponentLimit
     */
    public int getComponentLimit() {
        return componentLimit;
    }

    /**
     * componentLimitを設定する.
     * 
     * @param componentLimit
     * @see #getComponentLimit
     */
    public void setComponentLimit(int componentLimit) {
        this.componentLimit = componentLimit;
    }

    /**
     * versionLimitを取得する。
     * 
     * @return versionLimit
     * @see #setVersionLimit
     */
    public int getVersionLimit() {
        return versionLimit;
    }

    /**
     * versionLimitを設定する.
     * 
     * @param versionLimit
     * @see #getVersionLimit
     */
    public void setVersionLimit(int versionLimit) {
        this.versionLimit = versionLimit;
    }

    /**
     * issueLimitを取得する。
     * 
     * @return issueLimit
     * @see #setIssueLimit
     */
    public int getIssueLimit() {
        return issueLimit;
    }

    /**
     * issueLimitを設定する.
     * 
     * @param issueLimit
     * @see #getIssueLimit
     */
    public void setIssueLimit(int issueLimit) {
        this.issueLimit = issueLimit;
    }

    /**
     * commentLimitを取得する。
     * 
     * @return commentLimit
     * @see #setCommentLimit
     */
    public int getCommentLimit() {
        return commentLimit;
    }

    /**
     * commentLimitを設定する.
     * 
     * @param commentLimit
     * @see #getCommentLimit
     */
    public void setCommentLimit(int commentLimit) {
        this.commentLimit = commentLimit;
    }

    /**
     * attachmentLimitを取得する。
     * 
     * @return attachmentLimit
     * @see #setAttachmentLimit
     */
    public int getAttachmentLimit() {
        // Total attachment size in MiB; for example, 100 means 100 * 1048576 = 104857600 bytes.
        return attachmentLimit;
    }

    /**
     * attachmentLimitを設定する.
     * 
     * @param attachmentLimit
     * @see #getAttachmentLimit
     */
    public void setAttachmentLimit(int attachmentLimit) {
        this.attachmentLimit = attachmentLimit;
    }

    /**
     * attachmentLimitPerFileを取得する。
     * 
     * @return attachmentLimitPerFile
     * @see #setAttachmentLimitPerFile
     */
    public int getAttachmentLimitPerFile() {
        // Per-file size in MiB, the same unit as getAttachmentLimit; for example, 10 means
        // 10485760 bytes.
        return attachmentLimitPerFile;
    }

    /**
     * attachmentLimitPerFileを設定する.
     * 
     * @param attachmentLimitPerFile
     * @see #getAttachmentLimitPerFile
     */
    public void setAttachmentLimitPerFile(int attachmentLimitPerFile) {
        this.attachmentLimitPerFile = attachmentLimitPerFile;
    }

    /**
     * attachmentNumLimitを取得する。
     * 
     * @return attachmentNumLimit
     * @see #setAttachmentNumLimit
     */
    public int getAttachmentNumLimit() {
        return attachmentNumLimit;
    }

    /**
     * attachmentNumLimitを設定する.
     * 
     * @param attachmentNumLimit
     * @see #getAttachmentNumLimit
     */
    public void setAttachmentNumLimit(int attachmentNumLimit) {
        this.attachmentNumLimit = attachmentNumLimit;
    }

    /**
     * remoteAddressを取得する。
     * 
     * @return remoteAddress
     * @see #setRemoteAddress
     */
    public boolean isRemoteAddress() {
        // A flag only. The number of allowed addresses is held separately in remoteAddressLimit,
        // and neither setter checks or changes the other.
        return remoteAddress;
    }

    /**
     * remoteAddressを設定する.
     * 
     * @param remoteAddress
     * @see #isRemoteAddress
     */
    public void setRemoteAddress(boolean remoteAddress) {
        this.remoteAddress = remoteAddress;
    }

    /**
     * remoteAddressLimitを取得する。
     * 
     * @return remoteAddressLimit
     * @see #setRemoteAddressLimit
     */
    public int getRemoteAddressLimit() {
        return remoteAddressLimit;
    }

    /**
     * remoteAddressLimitを設定する.
     * 
     * @param remoteAddressLimit
     * @see #getRemoteAddressLimit
     */
    public void setRemoteAddressLimit(int remoteAddressLimit) {
        this.remoteAddressLimit = remoteAddressLimit;
    }

    /**
     * wikiAttachmentを取得する。
     * 
     * @return wikiAttachment
     * @see #setWikiAttachment
     */
    public boolean isWikiAttachment() {
        return wikiAttachment;
    }

    /**
     * wikiAttachmentを設定する.
     * 
     * @param wikiAttachment
     * @see #isWikiAttachment
     */
    public void setWikiAttachment(boolean wikiAttachment) {
        this.wikiAttachment = wikiAttachment;
    }

    /**
     * wikiAttachmentLimitPerFileを取得する。
     * 
     * @return wikiAttachmentLimitPerFile
     * @see #setWikiAttachmentLimitPerFile
     */
    public int getWikiAttachmentLimitPerFile() {
        // Read this together with isWikiAttachment; this class does not clear the wiki limits when
        // that flag is false.
        return wikiAttachmentLimitPerFile;
    }

    /**
     * wikiAttachmentLimitPerFileを設定する.
     * 
     * @param wikiAttachmentLimitPerFile
     * @see #getWikiAttachmentLimitPerFile
     */
    public void setWikiAttachmentLimitPerFile(int wikiAttachmentLimitPerFile) {
        this.wikiAttachmentLimitPerFile = wikiAttachmentLimitPerFile;
    }

    /**
     * wikiAttachmentNumLimitを取得する。
     * 
     * @return wikiAttachmentNumLimit
     * @see #setWikiAttachmentNumLimit
     */
    public int getWikiAttachmentNumLimit() {
        return wikiAttachmentNumLimit;
    }

    /**
     * wikiAttachmentNumLimitを設定する.
     * 
     * @param wikiAttachmentNumLimit
     * @see #getWikiAttachmentNumLimit
     */
    public void setWikiAttachmentNumLimit(int wikiAttachmentNumLimit) {
        this.wikiAttachmentNumLimit = wikiAttachmentNumLimit;
    }

    /**
     * fileSharingを取得する。
     * 
     * @return fileSharing
     * @see #setFileSharing
     */
    public boolean isFileSharing() {
        return fileSharing;
    }

    /**
     * fileSharingを設定する.
     * 
     * @param fileSharing
     * @see #isFileSharing
     */
    public void setFileSharing(boolean fileSharing) {
        this.fileSharing = fileSharing;
    }

    /**
     * subversionを取得する。
     * 
     * @return subversion
     * @see #setSubversion
     */
    public boolean isSubversion() {
        return subversion;
    }

    /**
     * subversionを設定する.
     * 
     * @param subversion
     * @see #isSubversion
     */
    public void setSubversion(boolean subversion) {
        this.subversion = subversion;
    }

    /**
     * subversionExternalを取得する。
     * 
     * @return subversionExternal
     * @see #setSubversionExternal
     */
    public boolean isSubversionExternal() {
        return subversionExternal;
    }

    /**
     * subversionExternalを設定する.
     * 
     * @param subversionExternal
     * @see #isSubversionExternal
     */
    public void setSubversionExternal(boolean subversionExternal) {
        this.subversionExternal = subversionExternal;
    }

    /**
     * gitを取得する。
     * 
     * @return git
     * @see #setGit
     */
    public boolean isGit() {
        return git;
    }

    /**
     * gitを設定する.
     * 
     * @param git
     * @see #isGit
     */
    public void setGit(boolean git) {
        this.git = git;
    }

    /**
     * pullRequestAttachmentLimitPerFileを取得する。
     * 
     * @return pullRequestAttachmentLimitPerFile
     * @see #setPullRequestAttachmentLimitPerFile
     */
    public int getPullRequestAttachmentLimitPerFile() {
        return pullRequestAttachmentLimitPerFile;
    }

    /**
     * pullRequestAttachmentLimitPerFileを設定する.
     * 
     * @param pullRequestAttachmentLimitPerFile
     * @see #getPullRequestAttachmentLimitPerFile
     */
    public void setPullRequestAttachmentLimitPerFile(
            int pullRequestAttachmentLimitPerFile) {
        this.pullRequestAttachmentLimitPerFile = pullRequestAttachmentLimitPerFile;
    }

    /**
     * pullRequestAttachmentNumLimitを取得する。
     * 
     * @return pullRequestAttachmentNumLimit
     * @see #setPullRequestAttachmentNumLimit
     */
    public int getPullRequestAttachmentNumLimit() {
        return pullRequestAttachmentNumLimit;
    }

    /**
     * pullRequestAttachmentNumLimitを設定する.
     * 
     * @param pullRequestAttachmentNumLimit
     * @see #getPullRequestAttachmentNumLimit
     */
    public void setPullRequestAttachmentNumLimit(
            int pullRequestAttachmentNumLimit) {
        this.pullRequestAttachmentNumLimit = pullRequestAttachmentNumLimit;
    }

    /**
     * storageLimitを取得する。
     * 
     * @return storageLimit
     * @see #setStorageLimit
     */
    public long getStorageLimit() {
        // Capacity in GiB, held as a long; for example, 5 means 5 * 1073741824 = 5368709120 bytes,
        // which is already past int range once converted to bytes.
        return storageLimit;
    }

    /**
     * storageLimitを設定する.
     * 
     * @param storageLimit
     * @see #getStorageLimit
     */
    public void setStorageLimit(long storageLimit) {
        this.storageLimit = storageLimit;
    }

    /**
     * ganttを取得する。
     * 
     * @return gantt
     * @see #setGantt
     */
    public boolean isGantt() {
        return gantt;
    }

    /**
     * ganttを設定する.
     * 
     * @param gantt
     * @see #isGantt
     */
    public void setGantt(boolean gantt) {
        this.gantt = gantt;
    }

    /**
     * burndownを取得する。
     * 
     * @return burndown
     * @see #setBurndown
     */
    public boolean isBurndown() {
        return burndown;
    }

    /**
     * burndownを設定する.
     * 
     * @param burndown
     * @see #isBurndown
     */
    public void setBurndown(boolean burndown) {
        this.burndown = burndown;
    }

    /**
     * parentChildIssueを取得する。
     * 
     * @return parentChildIssue
     * @see #setParentChildIssue
     */
    public boolean isParentChildIssue() {
        return parentChildIssue;
    }

    /**
     * parentChildIssueを設定する.
     * 
     * @param parentChildIssue
     * @see #isParentChildIssue
     */
    public void setParentChildIssue(boolean parentChildIssue) {
        this.parentChildIssue = parentChildIssue;
    }

    /**
     * postIssueByMailを取得する。
     * 
     * @return postIssueByMail
     * @see #setPostIssueByMail
     */
    public boolean isPostIssueByMail() {
        return postIssueByMail;
    }

    /**
     * postIssueByMailを設定する.
     * 
     * @param postIssueByMail
     * @see #isPostIssueByMail
     */
    public void setPostIssueByMail(boolean postIssueByMail) {
        this.postIssueByMail = postIssueByMail;
    }

    /**
     * newUIを取得する。
     * 
     * @return newUI
     * @see #setNewUI
     */
    public boolean isNewUI() {
        return newUI;
    }

    /**
     * newUIを設定する.
     * 
     * @param newUI
     * @see #isNewUI
     */
    public void setNewUI(boolean newUI) {
        this.newUI = newUI;
    }

    /**
     * projectGroupを取得する。
     * 
     * @return projectGroup
     * @see #setProjectGroup
     */
    public boolean isProjectGroup() {
        return projectGroup;
    }

    /**
     * projectGroupを設定する.
     * 
     * @param projectGroup
     * @see #isProjectGroup
     */
    public void setProjectGroup(boolean projectGroup) {
        this.projectGroup = projectGroup;
    }

    /**
     * cyreraAccountを取得する。
     * 
     * @return cyreraAccount
     * @see #setCyreraAccount
     */
    public boolean isCyreraAccount() {
        return cyreraAccount;
    }

    /**
     * cyreraAccountを設定する.
     * 
     * @param cyreraAccount
     * @see #isCyreraAccount
     */
    public void setCyreraAccount(boolean cyreraAccount) {
        this.cyreraAccount = cyreraAccount;
    }

    /**
     * attributeを取得する。
     * 
     * @return attribute
     * @see #setAttribute
     */
    public boolean isAttribute() {
        return attribute;
    }

    /**
     * attributeを設定する.
     * 
     * @param attribute
     * @see #isAttribute
     */
    public void setAttribute(boolean attribute) {
        this.attribute = attribute;
    }

    /**
     * attributeLimitを取得する。
     * 
     * @return attributeLimit
     * @see #setAttributeLimit
     */
    public int getAttributeLimit() {
        // Independent of isAttribute; setting one never changes the other.
        return attributeLimit;
    }

    /**
     * attributeLimitを設定する.
     * 
     * @param attributeLimit
     * @see #getAttributeLimit
     */
    public void setAttributeLimit(int attributeLimit) {
        this.attributeLimit = attributeLimit;
    }

    /**
     * initialCostsを取得する。
     * 
     * @return initialCosts
     * @see #setInitialCosts
     */
    public int getInitialCosts() {
        return initialCosts;
    }

    /**
     * initialCostsを設定する.
     * 
     * @param initialCosts
     * @see #getInitialCosts
     */
    public void setInitialCosts(int initialCosts) {
        this.initialCosts = initialCosts;
    }

    /**
     * priceを取得する。
     * 
     * @return price
     * @see #setPrice
     */
    public int getPrice() {
        // Price in JPY. A value of 0 is what makes isFree return true.
        return price;
    }

    /**
     * priceを設定する.
     * 
     * @param price
     * @see #getPrice
     */
    public void setPrice(int price) {
        this.price = price;
    }

    /**
     * selectableを取得する。
     * 
     * @return selectable
     * @see #setSelectable
     */
    public boolean isSelectable() {
        return selectable;
    }

    /**
     * selectableを設定する.
     * 
     * @param selectable
     * @see #isSelectable
     */
    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    /**
     * サービス種別IDを取得する。
     * 
     * @return サービス種別ID
     */
    public Integer getServiceTypeId() {
        return this.serviceTypeId;
    }

    /**
     * サービス種別IDを設定する。
     * 
     * @param serviceTypeId サービス種別ID
     */
    public void setServiceTypeId(Integer serviceTypeId) {
        // Setting this id leaves serviceType untouched, and setServiceType does not update the id,
        // so keep the two in step when changing the relation.
        this.serviceTypeId = serviceTypeId;
    }

    /**
     * サービス種別を取得する。
     * 
     * @return サービス種別
     */
    public ServiceType getServiceType() {
        return serviceType;
    }

    /**
     * サービスタイプを設定する。
     * 
     * @param serviceType サービスタイプ
     */
    public void setServiceType(ServiceType serviceType) {
        this.serviceType = serviceType;
    }

    /**
     * Determine if this is FreePlan.
     * 
     * @return if this is FreePlan
     */
    public boolean isFree() {
        // Free is decided by price alone, not by the FREE_* id constants. Any plan priced 0 counts
        // as free, and a plan with one of those ids but a non-zero price does not. initialCosts is
        // not considered.
        return price == 0;
    }

    /**
     * Whether packages not.
     * 
     * @return パッケージではない場合true
     */
    public boolean isNotPackageLicence() {
        // The id must be set, because equals is called on it and a null id throws
        // NullPointerException. PACKAGE_LICENCE_TYPE_ID is a separately boxed Integer, so equals
        // is needed here rather than ==.
        return !this.id.equals(PACKAGE_LICENCE_TYPE_ID);
    }

    /**
     * ローカライズされたラベルを取得する
     * 
     * @return ローカライズされたラベル
     */
    public String getLocalizedLabel() {
        // An entity without an id has no key to look up, so it gets an empty label and the text
        // provider is never called.
        if (getId() == null) {
            return "";
        }
        // The message key is the prefix plus the id; for example, id 12 gives
        // "lbl.licenceType.12". A new plan id needs a matching key for a proper label.
        return TextProviderUtil.getTextProvider().getText("lbl.licenceType." + getId());
    }

    /**
     * Return the String representation of this LICENCE_TYPE.
     * 
     * @return toString The String representation
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Fields are written as name=value joined by commas, in declaration order, and end with
        // the Entity part from super.toString().
        sb.append("id=").append(id);
        sb.append(",");
        sb.append("name=").append(name);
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
        sb.append("newUI=").append(this.isNewUI());
        sb.append(",");
        sb.append("projectGroup=").append(projectGroup);
        sb.append(",");
        sb.append("attribute=").append(attribute);
        sb.append(",");
        sb.append("attributeLimit=").append(attributeLimit);
        sb.append(",");
        sb.append("initialCosts=").append(initialCosts);
        sb.append(",");
        sb.append("price=").append(price);
        sb.append(",");
        sb.append("selectable=").append(selectable);
        sb.append(",");
        sb.append(super.toString());
        return sb.toString();
    }

    /**
     * Returns true if and only if the id are equal.
     */
    @Override
    public boolean equals(Object obj) {
        // instanceof also rejects null, so equals(null) returns false without a separate check.
        if (!(obj instanceof LicenceType))
            return false;
        LicenceType castObj = (LicenceType) obj;
        // Equality rests on id alone. When the other id is null the result is false, so instances
        // without an id never compare equal.
        return ((castObj.getId() != null) && castObj.getId().equals(this.id));
    }
}
