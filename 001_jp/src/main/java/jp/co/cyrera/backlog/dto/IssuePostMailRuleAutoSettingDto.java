package jp.co.cyrera.backlog.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import jp.co.cyrera.backlog.util.ArrayUtil;

public class IssuePostMailRuleAutoSettingDto implements Serializable {

    private static final long serialVersionUID = 6609137963136887736L;

    private String  summaryType;
    private String  summaryCustom;
    private Integer issueTypeId;
    private Integer[] componentIds;
    private Integer[] affectedVersionIds;
    private Integer[] fixedVersionIds;
    private Integer priority;
    private Integer assignerId;
    private String createdUserType;
    private Integer createdUserId;
    private String startDateCustom;
    private String limitDateCustom;
    private String startDateType;
    private String limitDateType;
    private String estimatedHours;
    private String actualHours;
    private Integer[] notifiedUserIds;
    private List<IssuePostMailRuleAutoSettingAttributeDto> attributeValues;


    /**
     * コンストラクタ
     * <p>
     * {@link #init()}を呼び出し、各フィールドを初期化する。
     */
    public IssuePostMailRuleAutoSettingDto() {
        // Goes through init, so a new instance and a reset one start from the same defaults.
        init();
    }

    /**
     * フィールドを初期化する。
     */
    public void init() {
        // Resets every field to its default. attributeValues is replaced with a new empty list, so
        // entries added earlier through addAttributeValue are dropped.
        this.setSummaryType("1");
        this.setSummaryCustom(null);
        this.setCreatedUserType("1");
        this.setCreatedUserId(null);
        this.setIssueTypeId(null);
        // Priority starts at 3, while the other ID fields start as null.
        this.setPriority(3);
        this.setComponentIds(null);
        this.setAffectedVersionIds(null);
        this.setFixedVersionIds(null);
        this.setAssignerId(null);
        this.setEstimatedHours(null);
        this.setActualHours(null);
        this.setStartDateType("1");
        this.setStartDateCustom(null);
        // The limit date is the only date field that starts with both a type and a custom value.
        // The start date's custom value starts as null.
        this.setLimitDateType("other");
        this.setLimitDateCustom("3");
        this.setNotifiedUserIds(null);
        // Assigned directly because there is no setter. This list is the one addAttributeValue
        // appends to.
        this.attributeValues = new ArrayList<IssuePostMailRuleAutoSettingAttributeDto>();
    }

    /**
     * <p>
     * 件名</p>のタイプのセッター。
     * @param summaryType 件名のタイプ
     */
    public void setSummaryType(String summaryType) {
        this.summaryType = summaryType;
    }

    /**
     * <p>
     * 件名</p>のタイプのゲッター。
     * @return 件名のタイプ
     */
    public String getSummaryType() {
        return summaryType;
    }

    /**
     * <p>
     * 件名(自由記述)</p>のセッター。
     * @param summaryCustom 件名（自由記述）
     */
    public void setSummaryCustom(String summaryCustom) {
        this.summaryCustom = summaryCustom;
    }

    /**
     * <p>
     * 件名(自由記述)</p>のゲッター。
     * @return 件名（自由記述）
     */
    public String getSummaryCustom() {
        return summaryCustom;
    }

    /**
     * <p>
     * 種別</p>のセッター。
     * @param issueTypeId 種別のID
     */
    public void setIssueTypeId(Integer issueTypeId) {
        this.issueTypeId = issueTypeId;
    }

    /**
     * <p>
     * 種別</p>のゲッター。
     * @return 種別のID
     */
    public Integer getIssueTypeId() {
        return this.issueTypeId;
    }

    /**
     * <p>
     * コンポーネント</p>のゲッター。
     * @return コンポーネントID群
     */
    public Integer[] getComponentIds() {
        // Returns the stored array itself, so changes made by a caller are seen by this object.
        return componentIds;
    }

    /**
     * <p>
     * コンポーネント</p>のセッター。
     * <p>
     * nullを取り除いた形でセットする。
     * @param componentIds コンポーネントID群
     */
    public void setComponentIds(Integer[] componentIds) {
        // init passes null here, so ArrayUtil.removeNull has to accept a null array for
        // construction to succeed. The same applies to the other ID-array setters.
        this.componentIds = ArrayUtil.removeNull(componentIds);
    }

    /**
     * <p>
     * 影響バージョン</p>のゲッター。
     * @return 影響バージョンID群
     */
    public Integer[] getAffectedVersionIds() {
        return affectedVersionIds;
    }

    /**
     * <p>
     * 影響バージョン</p>のセッター。
     * <p>
     * nullを取り除いた形でセットする。
     * @param affectedVersionIds 影響バージョンID群
     */
    public void setAffectedVersionIds(Integer[] affectedVersionIds) {
        this.affectedVersionIds = ArrayUtil.removeNull(affectedVersionIds);
    }

    /**
     * <p>
     * 予定バージョン</p>のゲッター。
     * @return 予定バージョンID群
     */
    public Integer[] getFixedVersionIds() {
        return fixedVersionIds;
    }

    /**
     * <p>
     * 予定バージョン</p>のセッター。
     * <p>
     * nullを取り除いた形でセットする。
     * @param fixedVersionIds 予定バージョンID群
     */
    public void setFixedVersionIds(Integer[] fixedVersionIds) {
        this.fixedVersionIds = ArrayUtil.removeNull(fixedVersionIds);
    }

    /**
     * <p>
     * 優先度</p>のゲッター。
     * @return 優先度
     */
    public Integer getPriority() {
        return priority;
    }

    /**
     * <p>
     * 優先度</p>のセッター。
     * @param priority 優先度
     */
    public void setPriority(Integer priority) {
        this.priority = priority;
    }

    /**
     * 担当者のゲッター。
     * @return 担当者ID
     */
    public Integer getAssignerId() {
        return assignerId;
    }

    /**
     * 担当者のセッター。
     * @param assignerId 担当者ID
     */
    public void setAssignerId(Integer assignerId) {
        this.assignerId = assignerId;
    }

    /**
     * <p>
     * 登録者</p>のゲッター。
     * @return 登録者のタイプ
     */
    public String getCreatedUserType() {
        return createdUserType;
    }

    /**
     * <p>
     * 登録者</p>のセッター。
     * @param createdUserType 登録者のタイプ
     */
    public void setCreatedUserType(String createdUserType) {
        this.createdUserType = createdUserType;
    }

    /**
     * <p>
     * 登録者ID</p>のゲッター。
     * @return 登録者ID
     */
    public Integer getCreatedUserId() {
        return createdUserId;
    }

    /**
     * <p>
     * 登録者ID</p>のセッター。
     * @param createdUserId 登録者ID
     */
    public void setCreatedUserId(Integer createdUserId) {
        this.createdUserId = createdUserId;
    }

    /**
     * <p>
     * 開始日(自由記述)</p>のゲッター。
     * @return 開始日(自由記述)
     */
    public String getStartDateCustom() {
        return startDateCustom;
    }

    /**
     * <p>
     * 開始日(自由記述)</p>のセッター。
     * @param startDateCustom 開始日(自由記述)
     */
    public void setStartDateCustom(String startDateCustom) {
        this.startDateCustom = startDateCustom;
    }

    /**
     * <p>
     * 期限日(自由記述)</p>のゲッター。
     * @return 期限日(自由記述)
     */
    public String getLimitDateCustom() {
        return limitDateCustom;
    }

    /**
     * <p>
     * 期限日(自由記述)</p>のセッター。
     * @param limitDateCustom 期限日(自由記述)
     */
    public void setLimitDateCustom(String limitDateCustom) {
        this.limitDateCustom = limitDateCustom;
    }

    /**
     * <p>
     * 開始日</p>のゲッター。
     * @return 開始日のタイプ
     */
    public String getStartDateType() {
        return this.startDateType;
    }

    /**
     * <p>
     * 開始日</p>のセッター。
     * @param startDateType 開始日のタイプ
     */
    public void setStartDateType(String startDateType) {
        this.startDateType = startDateType;
    }

    /**
     * <p>
     * 期限日</p>のゲッター。
     * @return 期限日のタイプ
     */
    public String getLimitDateType() {
        return limitDateType;
    }

    /**
     * <p>
     * 期限日</p>のセッター。
     * @param limitDateType 期限日のタイプ
     */
    public void setLimitDateType(String limitDateType) {
        this.limitDateType = limitDateType;
    }

    /**
     * <p>
     * 予定時間</p>のゲッター。
     * @return 予定時間
     */
    public String getEstimatedHours() {
        return estimatedHours;
    }

    /**
     * <p>
     * 予定時間</p>のセッター。
     * @param estimatedHours 予定時間
     */
    public void setEstimatedHours(String estimatedHours) {
        this.estimatedHours = estimatedHours;
    }

    /**
     * <p>
     * 実績時間</p>のゲッター。
     * @return 実績時間
     */
    public String getActualHours() {
        return actualHours;
    }

    /**
     * <p>
     * 実績時間</p>のセッター。
     * @param actualHours 実績時間
     */
    public void setActualHours(String actualHours) {
        this.actualHours = actualHours;
    }

    /**
     * 通知ユーザ群のゲッター。
     * @return 通知ユーザID群
     */
    public Integer[] getNotifiedUserIds() {
        return notifiedUserIds;
    }

    /**
     * 通知ユーザ群のセッター。
     * @param notifiedUserIds 通知ユーザID群
     */
    public void setNotifiedUserIds(Integer[] notifiedUserIds) {
        this.notifiedUserIds = ArrayUtil.removeNull(notifiedUserIds);
    }

    /**
     * <p>
     * カスタム属性の属性値群</p>のゲッター。
     * <p>
     * 各属性値は、{@link #addAttributeValue(String, Object, String)}で設定する。
     * @see #addAttributeValue(String, Object, String)
     * @return カスタム属性の属性値群
     */
    public List<IssuePostMailRuleAutoSettingAttributeDto> getAttributeValues() {
        // Returns the live list. Changes made through it affect this DTO directly, the same way
        // addAttributeValue does.
        return attributeValues;
    }

    /**
     * <p>
     * カスタム属性の属性値</p>を追加する。
     * @param name 属性値の変数名
     * @param value 属性値
     * @param otherText 自由記述
     */
    public void addAttributeValue(String name, Object value, String otherText) {
        // Each call appends a new entry. An existing entry with the same name is not replaced or
        // merged.
        IssuePostMailRuleAutoSettingAttributeDto attribute = new IssuePostMailRuleAutoSettingAttributeDto();
        attribute.setName(name);
        attribute.setValue(value);
        attribute.setOtherText(otherText);
        this.attributeValues.add(attribute);
    }
}
