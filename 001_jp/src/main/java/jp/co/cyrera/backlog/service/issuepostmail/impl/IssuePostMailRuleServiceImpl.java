/*
 * Stores, loads and validates issue-by-mail rules, delegating persistence to the DAO and
 * rebuilding the auto-setting and filtering DTOs from each loaded rule's stored XML through a
 * converter. The DAO and the mail domain are injected through setters and must be in place before
 * the service is used. The validate methods never throw for bad input: each records errors on the
 * action through addFieldError with text looked up via getText. Every check in a validate method
 * runs, so errors on different fields are all reported in one pass, while each field reports at
 * most its first problem.
 */
package jp.co.cyrera.backlog.service.issuepostmail.impl;

import com.opensymphony.xwork.TextProvider;
import com.opensymphony.xwork.ValidationAware;

import java.security.SecureRandom;
import java.text.ParseException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import jp.co.cyrera.backlog.dao.IssuePostMailRuleDao;
import jp.co.cyrera.backlog.dto.IssuePostMailRuleAutoSettingDto;
import jp.co.cyrera.backlog.dto.IssuePostMailRuleFilteringDto;
import jp.co.cyrera.backlog.dto.attribute.AttributeDef;
import jp.co.cyrera.backlog.dto.attribute.AttributeValue;
import jp.co.cyrera.backlog.dto.attribute.TextAttributeValue;
import jp.co.cyrera.backlog.entity.IssuePostMailRule;
import jp.co.cyrera.backlog.service.impl.BaseService;
import jp.co.cyrera.backlog.service.issuepostmail.IssuePostMailRuleService;
import jp.co.cyrera.backlog.util.StringUtil;
import jp.co.cyrera.backlog.util.json.IssuePostMailRuleConverter;
import jp.co.cyrera.backlog.webwork.validator.AttributeValidationVisitor;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 課題投稿メールルールサービス実装.
 *
 */
public class IssuePostMailRuleServiceImpl extends BaseService implements IssuePostMailRuleService {
	/**
	 * One shared generator feeds the random part of every address built by getUniqueMailAddress.
	 */
	private static final SecureRandom MAIL_ADDRESS_RANDOM = new SecureRandom();
	/**
	 * Every persistence call delegates here, so the setter must have run before any insert,
	 * update, delete or lookup.
	 */
	private IssuePostMailRuleDao	issuePostMailRuleDao;
	/**
	 * Appended after "@" in generated addresses, so it must be set before getUniqueMailAddress is
	 * called.
	 */
	private String domainPartOfIssuePostMailRule;

	/**
	 * 課題投稿メールルールDaoを設定
	 * 
	 * @param issuePostMailRuleDao  課題投稿メールルールDao
	 */
	public void setIssuePostMailRuleDao(IssuePostMailRuleDao issuePostMailRuleDao) {
		this.issuePostMailRuleDao = issuePostMailRuleDao;
	}
	
	/**
	 * 課題投稿メールルールのドメイン部を設定
	 * 
	 * @param domainPartOfIssuePostMailRule  課題投稿メールルールのドメイン部
	 */
	public void setDomainPartOfIssuePostMailRule(
			String domainPartOfIssuePostMailRule) {
		this.domainPartOfIssuePostMailRule = domainPartOfIssuePostMailRule;
	}
	
	/**
	 * 課題投稿メールルールを登録
	 * 
	 * @param issuePostMailRule  課題投稿メールルール
	 */
	@Override
	public void insert(IssuePostMailRule issuePostMailRule) {
		// Writes the rule as given; no checks run here, since validate and validateAutoSetting are
		// separate calls.
		issuePostMailRuleDao.insert(issuePostMailRule);
	}
	
	@Override
	public void delete(Integer issuePostMailRuleId) {
		// Removes the rule with the given id through the DAO; nothing is checked or loaded first.
		issuePostMailRuleDao.deleteById(issuePostMailRuleId);
	}
	
	/**
	 * 課題投稿メールルールを更新
	 * 
	 * @param issuePostMailRule  課題投稿メールルール
	 */
	@Override
	public void update(IssuePostMailRule issuePostMailRule) {
		// Reloads the stored rule through getById, so the XML is also parsed into DTOs, then
		// copies over only the updater, mail address, name and the two XML strings; every other
		// field keeps its stored value.
		IssuePostMailRule org = getById(issuePostMailRule.getId());
		org.setUpdatedUserId(issuePostMailRule.getUpdatedUserId());
		org.setMailAddress(issuePostMailRule.getMailAddress());
		org.setRuleName(issuePostMailRule.getRuleName());
		org.setAutoSettingXml(issuePostMailRule.getAutoSettingXml());
		org.setFilteringXml(issuePostMailRule.getFilteringXml());
		// The loaded and patched object is written, not the argument itself.
		issuePostMailRuleDao.update(org);
	}
	
	/**
	 * プロジェクトIDに基づき課題投稿メールルール情報を取得
	 * 
	 * @param projectId プロジェクトID
	 * @return			課題投稿メールルール
	 */
	@Override
	public List<IssuePostMailRule> getByProjectId(Integer projectId) {
		return issuePostMailRuleDao.getByProjectId(projectId);
	}
	
	/**
	 * 課題投稿メールルール情報を取得
	 * 
	 * @param issuePostMailRuleId 課題投稿メールルールID
	 * @return					  課題投稿メールルール
	 */
	@Override
	public IssuePostMailRule getById(Integer issuePostMailRuleId) {
		// The DAO may return null for an unknown id, which is passed back to the caller unchanged.
		IssuePostMailRule issuePostMailRule = issuePostMailRuleDao.getById(issuePostMailRuleId);
		// Only a found rule has its stored auto-setting and filtering XML parsed into DTOs, so
		// callers get both the raw XML and the parsed objects.
		if(issuePostMailRule != null) {
			// A fresh converter is made per call and shared by both parses.
			IssuePostMailRuleConverter issuePostMailRuleConverter = new IssuePostMailRuleConverter();
			IssuePostMailRuleAutoSettingDto issuePostMailRuleAutoSettingDto = getAutoSetting(issuePostMailRule, issuePostMailRuleConverter);
			issuePostMailRule.setAutoSetting(issuePostMailRuleAutoSettingDto);
			IssuePostMailRuleFilteringDto issuePostMailRuleFilteringDto = getFiltering(issuePostMailRule, issuePostMailRuleConverter);
			issuePostMailRule.setFiltering(issuePostMailRuleFilteringDto);
		}
		return issuePostMailRule;
	}
	
	/**
	 * メールアドレスに基づき課題投稿メールごルール情報を取得
	 * 
	 * @param mailAddress メールアドレス
	 * @return				課題投稿メールルール
	 */
	@Override
	public IssuePostMailRule getByMailAddress(String mailAddress) {
		// Same flow as getById, keyed by the address instead of the id.
		IssuePostMailRule issuePostMailRule = issuePostMailRuleDao.getByMailAddress(mailAddress);
		if(issuePostMailRule != null) {
			IssuePostMailRuleConverter issuePostMailRuleConverter = new IssuePostMailRuleConverter();
			IssuePostMailRuleAutoSettingDto issuePostMailRuleAutoSettingDto = getAutoSetting(issuePostMailRule, issuePostMailRuleConverter);
			issuePostMailRule.setAutoSetting(issuePostMailRuleAutoSettingDto);
			IssuePostMailRuleFilteringDto issuePostMailRuleFilteringDto = getFiltering(issuePostMailRule, issuePostMailRuleConverter);
			issuePostMailRule.setFiltering(issuePostMailRuleFilteringDto);
		}
		return issuePostMailRule;
	}
	
	/**
	 * メールアドレスの重複チェック
	 *
	 * @param mailAddress メールアドレス
	 * @param id 自身の課題投稿型メールルールID
	 * @return 他のルールで使用されている場合：true 使用されていない場合：false
	 */
	private boolean existsSameMailAddress(String mailAddress, Integer id) {
		// Looks up whichever rule already uses the address.
		IssuePostMailRule rule = issuePostMailRuleDao.getByMailAddress(mailAddress);
		
		// When editing, a match counts only if it belongs to another rule: rule 5 checking its own
		// address finds rule 5 and gets false, but finding rule 7 gives true.
		if(rule != null && id != null) {
			boolean sameId = rule.getId().equals(id);
			return !sameId;
		}
		else {
			// With no id, as for a new rule, any existing match is a duplicate.
			return rule != null;
		}
	}
	
	/**
	 * 指定された項目の文字数及び自動生成していい文字種でBacklogユニークな課題作成用メールアドレスを取得します。
	 * メールアドレスの形式は、issue-プロジェクトキー-ランダム文字列＠ドメイン部
	 *
	 * @param projectKey
	 *            プロジェクトキー
	 * @return メールアドレス
	 */
	@Override
	public String getUniqueMailAddress(String projectKey) {
		// A null key yields null rather than an address.
		if (projectKey == null) {
			return null;
		}
		
		// Picks 25 characters, each a letter or digit, from the secure generator; end 0 lets
		// RandomStringUtils draw from the whole character range and keep only those kinds. The
		// result is not checked against the DAO here, so for key "ABC" it returns "issue-ABC-"
		// plus the 25 characters, then "@" and the domain.
		String random = RandomStringUtils.random(25, 0, 0, true, true, null, MAIL_ADDRESS_RANDOM);
		return "issue-" + projectKey + "-" + random + "@" + domainPartOfIssuePostMailRule;
	}
	
	/**
	 * Returns null for a null rule; otherwise parses the stored auto-setting XML with the given
	 * converter.
	 */
	private IssuePostMailRuleAutoSettingDto getAutoSetting(IssuePostMailRule issuePostMailRule, IssuePostMailRuleConverter issuePostMailRuleConverter) {
		if(issuePostMailRule == null) {
			return null;
		}
		return issuePostMailRuleConverter.getAutoSetting(issuePostMailRule.getAutoSettingXml());
	}
	
	/**
	 * Returns null for a null rule; otherwise parses the stored filtering XML with the given
	 * converter.
	 */
	private IssuePostMailRuleFilteringDto getFiltering(IssuePostMailRule issuePostMailRule, IssuePostMailRuleConverter issuePostMailRuleConverter) {
		if(issuePostMailRule == null) {
			return null;
		}
		return issuePostMailRuleConverter.getFiltering(issuePostMailRule.getFilteringXml());
	}
	
	@Override
	public IssuePostMailRule createIssuePostMailRule(JSONObject json) throws JSONException, ParseException {
		// Builds a rule from the JSON through the converter; JSON and parse errors pass up to the
		// caller.
		IssuePostMailRuleConverter issuePostMailRuleConverter = new IssuePostMailRuleConverter();
		return issuePostMailRuleConverter.createIssuePostMailRule(json);
	}
	
	/**
	 * 課題投稿型メールルールを検証します。
	 * 
	 * @param validationAware アクション
	 * @param issuePostMailRule 課題投稿型メールルール
	 */
	@Override
	public <T extends ValidationAware & TextProvider> void validate(T validationAware, IssuePostMailRule issuePostMailRule) {
		// Both checks always run and their results are ignored, so a bad name does not hide a bad
		// or duplicate address.
		validateRuleName(validationAware, issuePostMailRule);
		validateMailAddress(validationAware, issuePostMailRule);
	}
	
	/**
	 * 課題投稿型自動設定を検証します。
	 * 
	 * @param validationAware アクション
	 * @param issuePostMailRule 課題投稿型メールルール
	 */
	@Override
	public <T extends ValidationAware & TextProvider> void validateAutoSetting(T validationAware, IssuePostMailRule issuePostMailRule) {
		// The auto-setting must already be set, since every check below reads it; all nine run in
		// turn and each records its own error.
		IssuePostMailRuleAutoSettingDto autoSetting = issuePostMailRule.getAutoSetting();
		validateSummary(validationAware, autoSetting);
		validateCreatedUser(validationAware, autoSetting);
		validateIssueType(validationAware, autoSetting);
		validateStartDate(validationAware, autoSetting);
		validateLimitDate(validationAware, autoSetting);
		validateStartDateAndLimitDate(validationAware, autoSetting);
		validateEstimatedHours(validationAware, autoSetting);
		validateActualHours(validationAware, autoSetting);
		validatePriority(validationAware, autoSetting);
	}
	
	private <T extends ValidationAware & TextProvider> boolean validateMailAddress(T validationAware, IssuePostMailRule issuePostMailRule) {
		String mailAddress = issuePostMailRule.getMailAddress();
		// A null or empty address stops here with a required error, before any length or database
		// check.
		if(StringUtils.isEmpty(mailAddress)) {
			validationAware.addFieldError("issuePostMailRule.mailAddress", validationAware.getText("err.issuePostMailRule.required.mailAddress"));
			return false;
		}
		// The empty check has already run, so only the 255 upper limit can fail here.
		if(mailAddress.length() > 255 || 1 > mailAddress.length()) {
			validationAware.addFieldError("issuePostMailRule.mailAddress", validationAware.getText("err.issuePostMailRule.stringlength.mailAddress", Arrays.asList(1, 255)));
			return false;
		}
		// The database lookup runs only after the format checks pass, and the rule's own id is
		// passed so that editing a rule without changing its address is not a conflict.
		if(existsSameMailAddress(mailAddress, issuePostMailRule.getId())) {
			validationAware.addFieldError("issuePostMailRule.mailAddress", validationAware.getText("err.issuePostMailRule.duplicate.mailAddress", Arrays.asList(1, 255)));
			return false;
		}
		return true;
	}
	
	private <T extends ValidationAware & TextProvider> boolean validateRuleName(T validationAware, IssuePostMailRule issuePostMailRule) {
		String ruleName = issuePostMailRule.getRuleName();
		// A missing name gives a required error and skips the length check.
		if(StringUtils.isEmpty(ruleName)) {
			validationAware.addFieldError("issuePostMailRule.ruleName", validationAware.getText("err.issuePostMailRule.required.ruleName"));
			return false;
		}
		// Names must be 1 to 30 characters; 31 characters fail with a length error.
		if(ruleName.length() > 30 || 1 > ruleName.length()) {
			validationAware.addFieldError("issuePostMailRule.ruleName", validationAware.getText("err.issuePostMailRule.stringlength.ruleName", Arrays.asList(1, 30)));
			return false;
		}
		return true;
	}

	private <T extends ValidationAware & TextProvider> boolean validateSummary(T validationAware, IssuePostMailRuleAutoSettingDto autoSetting) {
		String summaryType = autoSetting.getSummaryType();
		// A summary type is required.
		if(StringUtils.isEmpty(summaryType)) {
			validationAware.addFieldError("autoSetting.summaryType", validationAware.getText("err.issuePostMailRule.required.summaryType"));
			return false;
		}
		// Only the "other" type needs custom text, which must be 1 to 255 characters; other types
		// ignore it.
		if(summaryType.equals("other")) {
			String summaryCustom = autoSetting.getSummaryCustom();
			if(StringUtils.isEmpty(summaryCustom)) {
				validationAware.addFieldError("autoSetting.summaryType", validationAware.getText("err.issuePostMailRule.required.summaryCustom"));
				return false;
			}
			if(summaryCustom.length() > 255 || 1 > summaryCustom.length()) {
				validationAware.addFieldError("autoSetting.summaryType", validationAware.getText("err.issuePostMailRule.stringlength.summaryCustom", Arrays.asList(1, 255)));
				return false;
			}
		}
		return true;
	}

	private <T extends ValidationAware & TextProvider> boolean validateCreatedUser(T validationAware, IssuePostMailRuleAutoSettingDto autoSetting) {
		String createdUserType = autoSetting.getCreatedUserType();
		// A created-user type is required.
		if(StringUtils.isEmpty(createdUserType)) {
			validationAware.addFieldError("autoSetting.createdUserId", validationAware.getText("err.issuePostMailRule.required.createdUserType"));
			return false;
		}
		// Type "1" requires an explicit user id; other types accept a missing one.
		if(createdUserType.equals("1")) {
			Integer createdUser = autoSetting.getCreatedUserId();
			if(createdUser == null) {
				validationAware.addFieldError("autoSetting.createdUserId", validationAware.getText("err.issuePostMailRule.required.createdUser"));
				return false;
			}
		}
		return true;
	}
	
	private <T extends ValidationAware & TextProvider> boolean validateIssueType(T validationAware, IssuePostMailRuleAutoSettingDto autoSetting) {
		Integer issueType = autoSetting.getIssueTypeId();
		// An issue type id is always required.
		if(issueType == null) {
			validationAware.addFieldError("autoSetting.issueTypeId", validationAware.getText("err.issuePostMailRule.required.issueType"));
			return false;
		}
		return true;
	}
	
	private <T extends ValidationAware & TextProvider> boolean validateStartDate(T validationAware, IssuePostMailRuleAutoSettingDto autoSetting) {
		String startDateType = autoSetting.getStartDateType();
		// A start date type is required.
		if(StringUtils.isEmpty(startDateType)) {
			validationAware.addFieldError("autoSetting.startDate", validationAware.getText("err.issuePostMailRule.required.startDateType"));
			return false;
		}
		// For "other" the custom value must parse as an int: "7" and "-3" pass, while "7.5" or
		// "abc" give a number error.
		if(startDateType.equals("other")) {
			String startDateCustom = autoSetting.getStartDateCustom();
			if(StringUtils.isEmpty(startDateCustom)) {
				validationAware.addFieldError("autoSetting.startDate", validationAware.getText("err.issuePostMailRule.required.startDateCustom"));
				return false;
			}
			try {
				Integer.valueOf(startDateCustom);
			} catch(NumberFormatException e) {
				validationAware.addFieldError("autoSetting.startDate", validationAware.getText("err.issuePostMailRule.number.startDateCustom"));
				return false;
			}
		}
		return true;
	}
	
	private <T extends ValidationAware & TextProvider> boolean validateLimitDate(T validationAware, IssuePostMailRuleAutoSettingDto autoSetting) {
		String limitDateType = autoSetting.getLimitDateType();
		// A limit date type is required.
		if(StringUtils.isEmpty(limitDateType)) {
			validationAware.addFieldError("autoSetting.limitDate", validationAware.getText("err.issuePostMailRule.required.limitDateType"));
			return false;
		}
		// Same rule as the start date: an "other" type needs an int custom value, such as "14".
		if(limitDateType.equals("other")) {
			String limitDateCustom = autoSetting.getLimitDateCustom();
			if(StringUtils.isEmpty(limitDateCustom)) {
				validationAware.addFieldError("autoSetting.limitDate", validationAware.getText("err.issuePostMailRule.required.limitDateCustom"));
				return false;
			}
			try {
				Integer.valueOf(limitDateCustom);
			} catch(NumberFormatException e) {
				validationAware.addFieldError("autoSetting.limitDate", validationAware.getText("err.issuePostMailRule.number.limitDateCustom"));
				return false;
			}
		}
		return true;
	}
	
	private <T extends ValidationAware & TextProvider> boolean validateStartDateAndLimitDate(T validationAware, IssuePostMailRuleAutoSettingDto autoSetting) {
		// Reads the custom values whatever the date types are, and compares them whenever both are
		// non-blank.
		String startDate = autoSetting.getStartDateCustom();
		String limitDate = autoSetting.getLimitDateCustom();
		if(StringUtils.isNotBlank(startDate) && StringUtils.isNotBlank(limitDate)) {
			try {
				Integer start = Integer.valueOf(startDate);
				Integer limit = Integer.valueOf(limitDate);
				// A limit before the start fails, with the error placed on the start date field:
				// start "10" and limit "5" fail, while equal values pass.
				if(limit < start) {
					validationAware.addFieldError("autoSetting.startDate", validationAware.getText("err.issuePostMailRule.invalid.startDateAndLimitDate"));
					return false;
				}
			} catch(NumberFormatException e) {
				// 数値形式のエラーは個別の検証で扱う
			}
		}
		return true;
	}
	
	private <T extends ValidationAware & TextProvider> boolean validateEstimatedHours(T validationAware, IssuePostMailRuleAutoSettingDto autoSetting) {
		String estimatedHours = autoSetting.getEstimatedHours();
		// Empty means no estimate and is accepted.
		if(StringUtils.isNotEmpty(estimatedHours)) {
			// Accepts 1 to 3 digits, an optional dot and up to 2 more digits: "12.5" and "12."
			// pass, while "1000" and ".5" fail.
			if(!estimatedHours.matches("[0-9]{1,3}[.]?[0-9]{0,2}")) {
				validationAware.addFieldError("autoSetting.estimatedHours", validationAware.getText("err.issuePostMailRule.format.estimatedHours"));
				return false;
			}
			try {
				Float estimatedHoursFloat = Float.valueOf(estimatedHours);
				// The pattern still allows values above 999, so "999.5" passes the pattern but
				// fails here with the same format error.
				if((estimatedHoursFloat > 999) || (0 > estimatedHoursFloat)) {
					validationAware.addFieldError("autoSetting.estimatedHours", validationAware.getText("err.issuePostMailRule.format.estimatedHours"));
					return false;
				}
			} catch(NumberFormatException e) {
				validationAware.addFieldError("autoSetting.estimatedHours", validationAware.getText("err.issuePostMailRule.number.estimatedHours"));
				return false;
			}
		}
		return true;
	}
	
	private <T extends ValidationAware & TextProvider> boolean validateActualHours(T validationAware, IssuePostMailRuleAutoSettingDto autoSetting) {
		String actualHours = autoSetting.getActualHours();
		// Same rules as the estimated hours: empty is accepted, "12.5" passes, "1000" fails the
		// pattern and "999.5" fails the range.
		if(StringUtils.isNotEmpty(actualHours)) {
			if(!actualHours.matches("[0-9]{1,3}[.]?[0-9]{0,2}")) {
				validationAware.addFieldError("autoSetting.actualHours", validationAware.getText("err.issuePostMailRule.format.actualHours"));
				return false;
			}
			try {
				Float actualHoursFloat = Float.valueOf(actualHours);
				if((actualHoursFloat > 999) || (0 > actualHoursFloat)) {
					validationAware.addFieldError("autoSetting.actualHours", validationAware.getText("err.issuePostMailRule.format.actualHours"));
					return false;
				}
			} catch(NumberFormatException e) {
				validationAware.addFieldError("autoSetting.actualHours", validationAware.getText("err.issuePostMailRule.number.actualHours"));
				return false;
			}
		}
		return true;
	}
	
	private <T extends ValidationAware & TextProvider> boolean validatePriority(T validationAware, IssuePostMailRuleAutoSettingDto autoSetting) {
		Integer priority = autoSetting.getPriority();
		// Priority is required and must be at least 2: 1 fails and 2 passes, with no upper limit
		// checked.
		if(priority == null || priority < 2) {
			validationAware.addFieldError("autoSetting.priority", validationAware.getText("err.issuePostMailRule.priority"));
			return false;
		}
		return true;
	}
	
	/**
	 * 課題投稿型 自動設定のカスタム属性の検証。
	 * 
	 * @param attrDefMap カスタム属性定義マップ
	 * @param attrValues カスタム属性値リスト
	 * @param validationAware アクション
	 */
	@Override
	public void validateAutoSettingAttribute(Map<Integer, AttributeDef> attrDefMap,
			List<AttributeValue> attrValues, ValidationAware validationAware) {
		// One visitor, built from the definitions, validates each value through its accept method.
		AttributeValidationVisitor validator = new AttributeValidationVisitor(attrDefMap);
		for (AttributeValue attr : attrValues) {
			// Values whose attribute id has no definition are skipped without an error.
			if (attrDefMap.containsKey(attr.getAttributeId())) {
				attr.accept(validator, validationAware);
			}
		}
	}
	
	/**
     * 課題投稿型メールルールにサロゲートペアが使用されているかを検証します。
     * 
     * @param issuePostMailRule
     *            課題投稿型メールルール
     */
    @Override
    public <T extends ValidationAware & TextProvider>boolean hasSurrogate(IssuePostMailRule issuePostMailRule, T validationAware) {
        // Set to true by any field with surrogate pairs, so all three checks report before
        // returning; a null rule returns false.
        boolean hasSurrogate = false;
        
		if (issuePostMailRule != null) {
			//　課題投稿型メールルール名称.
			String surrogateRuleName = StringUtil.containSurrogate(issuePostMailRule.getRuleName());
			if (StringUtils.isNotEmpty(surrogateRuleName)) {
				validationAware.addFieldError("issuePostMailRule.ruleName", validationAware.getText("err.issuePostMailRule.incorrectString.surrogate", Arrays.asList(surrogateRuleName, validationAware.getText("lbl.issuePostMailRuleTemplate.ruleName"))));
				hasSurrogate = true;
			}
			
			IssuePostMailRuleAutoSettingDto autoSetting = issuePostMailRule.getAutoSetting();
			// 自動設定 > 題名(その他).
			if(autoSetting != null && autoSetting.getSummaryType().equals("other")) {
				String surrogateSummary = StringUtil.containSurrogate(autoSetting.getSummaryCustom());
				if (StringUtils.isNotEmpty(surrogateSummary)) {
					validationAware.addFieldError("autoSetting.summaryType", validationAware.getText("err.issuePostMailRule.incorrectString.surrogate", Arrays.asList(surrogateSummary, validationAware.getText("lbl.issuePostMailRuleTemplate.summary"))));
					hasSurrogate = true;
				}
			}
			
			IssuePostMailRuleFilteringDto filter = issuePostMailRule.getFiltering();
			if(filter != null && filter.getExceptWords() != null) {
				// The offending characters from all except-words are joined so that one error
				// lists them together.
				StringBuffer buff = new StringBuffer();
				for(String exceptWord : filter.getExceptWords()) {
					String surrogateExceptWord = StringUtil.containSurrogate(exceptWord);
					if (StringUtils.isNotEmpty(surrogateExceptWord)) {
						buff.append(surrogateExceptWord);
					}
				}
				if (StringUtils.isNotEmpty(buff.toString())) {
					validationAware.addFieldError("security.exceptWords", validationAware.getText("err.issuePostMailRule.incorrectString.surrogate", Arrays.asList(buff.toString(), validationAware.getText("lbl.issuePostMailRuleTemplate.exceptWords"))));
					hasSurrogate = true;
				}
			}
		}
		
        return hasSurrogate;
    }

	@Override
	public <T extends ValidationAware & TextProvider> boolean hasSurrogate(
			Map<Integer, AttributeDef> attributeDefMap,
			List<AttributeValue> attributeValues, T validationAware) {
		boolean hasSurrogate = false;
		// A null or empty list gives false without checking anything.
		if (CollectionUtils.isNotEmpty(attributeValues)) {
			for (AttributeValue attributeValue : attributeValues) {
				// Only text attributes are checked; other value kinds are passed over.
				if (attributeValue instanceof TextAttributeValue) {
					TextAttributeValue textAttr = (TextAttributeValue) attributeValue;
					String surrogates = StringUtil.containSurrogate(textAttr
							.getText());
					if (StringUtils.isNotEmpty(surrogates)) {
						// The error is placed on the value's own field name, and its label comes
						// from the definition with the same attribute id.
						String fieldName = textAttr.getFieldName();
						AttributeDef def = attributeDefMap.get(textAttr
								.getAttributeId());
						validationAware.addFieldError(fieldName, validationAware.getText("err.issuePostMailRule.incorrectString.surrogate", Arrays.asList(surrogates, def.getLabel())));
						hasSurrogate = true;
					}
				}

			}
		}
		return hasSurrogate;
	}
	
}
