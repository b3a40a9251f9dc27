/*
 * Holds one rule for registering issues by mail: the project it belongs to, a rule name, the mail
 * address, and two settings (auto-setting and filtering). Each setting is kept twice, as an XML
 * string and as a DTO, and nothing here converts one into the other. A caller that changes one
 * form must therefore update the other itself. toString prints the scalar fields and both XML
 * strings but not the DTOs, then appends the base Entity text.
 */
package jp.co.cyrera.backlog.entity;

import jp.co.cyrera.backlog.dto.IssuePostMailRuleAutoSettingDto;
import jp.co.cyrera.backlog.dto.IssuePostMailRuleFilteringDto;

/**
 * メールによる課題登録ルールのエンティティ。
 * 
 * 
 */
public class IssuePostMailRule extends Entity implements Identity {

	/**
	 * serialVersionUID
	 */
	private static final long serialVersionUID = 1527424970444691107L;

	// TABLE定数
	public static final String TABLE = "issue_post_mail_rule";

	// リレーション
	public static final int project_RELNO = 0;
	/**
	 * Relation 0 pairs this row's PROJECT_ID column with the ID column of the related row; the
	 * class keeps only the raw projectId and no loaded project object.
	 */
	public static final String project_RELKEYS = "PROJECT_ID:ID";

	private Integer id;

	private Integer projectId;

	private String ruleName;

	private String mailAddress;

	@Override
	public Integer getId() {
		return id;
	}

	@Override
	public void setId(Integer id) {
		this.id = id;
	}

	public Integer getProjectId() {
		return projectId;
	}

	public void setProjectId(Integer projectId) {
		this.projectId = projectId;
	}

	public String getRuleName() {
		return ruleName;
	}

	public void setRuleName(String ruleName) {
		this.ruleName = ruleName;
	}

	public String getMailAddress() {
		return mailAddress;
	}

	public void setMailAddress(String mailAddress) {
		this.mailAddress = mailAddress;
	}

	/**
	 * Starts as an empty string rather than null, so getAutoSettingXml and toString give "" for a
	 * rule whose XML was never set.
	 */
	private String autoSettingXml = "";

	public String getAutoSettingXml() {
		return autoSettingXml;
	}

	public void setAutoSettingXml(String autoSettingXml) {
		this.autoSettingXml = autoSettingXml;
	}

	/**
	 * Stays null until setAutoSetting is called; setting autoSettingXml does not fill it.
	 */
	private IssuePostMailRuleAutoSettingDto autoSetting = null;

	public IssuePostMailRuleAutoSettingDto getAutoSetting() {
		return autoSetting;
	}

	public void setAutoSetting(IssuePostMailRuleAutoSettingDto autoSetting) {
		this.autoSetting = autoSetting;
	}

	/**
	 * Like autoSettingXml, defaults to "" so an unset filter reads as empty text rather than null.
	 */
	private String filteringXml = "";

	public String getFilteringXml() {
		return filteringXml;
	}

	public void setFilteringXml(String filteringXml) {
		this.filteringXml = filteringXml;
	}

	/**
	 * Null until set; it is filled independently of filteringXml.
	 */
	private IssuePostMailRuleFilteringDto filtering = null;

	public IssuePostMailRuleFilteringDto getFiltering() {
		return filtering;
	}

	public void setFiltering(IssuePostMailRuleFilteringDto filtering) {
		this.filtering = filtering;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("id=").append(id);
		sb.append(",");
		sb.append("projectId=").append(projectId);
		sb.append(",");
		sb.append("ruleName=").append(ruleName);
		sb.append(",");
		sb.append("mailAddress=").append(mailAddress);
		sb.append(",");
		sb.append("autoSettingXml=").append(autoSettingXml);
		sb.append(",");
		sb.append("filteringXml=").append(filteringXml);
		sb.append(",");
		// The inherited Entity text comes last, after the rule's own fields.
		sb.append(super.toString());
		return sb.toString();
	}

}
