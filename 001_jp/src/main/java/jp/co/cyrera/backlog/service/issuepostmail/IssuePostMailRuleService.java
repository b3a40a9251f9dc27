package jp.co.cyrera.backlog.service.issuepostmail;

import com.opensymphony.xwork.TextProvider;
import com.opensymphony.xwork.ValidationAware;

import java.text.ParseException;
import java.util.List;
import java.util.Map;

import jp.co.cyrera.backlog.dto.attribute.AttributeDef;
import jp.co.cyrera.backlog.dto.attribute.AttributeValue;
import jp.co.cyrera.backlog.entity.IssuePostMailRule;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 課題投稿メールボックス用のサービスインターフェイス
 */
public interface IssuePostMailRuleService {

  /**
   * メールボックス投稿ルールを追加する
   * 
   * @param issuePostMailRule
   */
  public void insert(IssuePostMailRule issuePostMailRule);

  /**
   * メールボックス投稿ルールを更新する
   * 
   * @param issuePostMailRule
   */
  public void update(IssuePostMailRule issuePostMailRule);

  /**
   * メールボックス投稿ルールを削除する
   * 
   * @param ruleId
   */
  public void delete(Integer ruleId);

  /**
   * 指定したプロジェクトに紐づくメールボックス投稿ルールを取得する
   * 
   * @param projectId
   * @return メールボックス投稿ルールのリスト
   */
  public List<IssuePostMailRule> getByProjectId(Integer projectId);

  /**
   * ID指定でメールボックス投稿ルールを取得する
   * 
   * @param id
   * @return メールボックス投稿ルール
   */
  public IssuePostMailRule getById(Integer id);

  /**
   * メールアドレスを指定してメールボックス投稿ルールを取得する
   * 
   * @param mailAddress
   * @return メールボックス投稿ルール
   */
  public IssuePostMailRule getByMailAddress(String mailAddress);

  /**
   * メールボックスアドレスとして重複しないメールアドレスを取得する
   * 
   * @param projectKey プロジェクトキー
   * @return 重複しないメールボックスアドレス
   */
  public String getUniqueMailAddress(String projectKey);

  /**
   * JSONオブジェクトからメールボックス投稿ルールを作成する
   * 
   * @param json 作成元JSONオブジェクト
   * @return メールボックス投稿ルール
   * @throws JSONException
   * @throws ParseException
   */
  public IssuePostMailRule createIssuePostMailRule(JSONObject json)
      throws JSONException, ParseException;

  /**
   * エンティティのバリデートを行う
   * 
   * @param action
   * @param issuePostMailRule
   */
  public <T extends ValidationAware & TextProvider> void validate(T action,
      IssuePostMailRule issuePostMailRule);

  /**
   * 自動設定項目のバリデートを行う
   * 
   * @param action
   * @param issuePostMailRule
   */
  public <T extends ValidationAware & TextProvider> void validateAutoSetting(T action,
      IssuePostMailRule issuePostMailRule);

  /**
   * 自動設定項目のカスタム属性のバリデートを行う
   * 
   * @param attributeDefMap
   * @param inputAttributeValues
   * @param action
   */
  public void validateAutoSettingAttribute(Map<Integer, AttributeDef> attributeDefMap,
      List<AttributeValue> inputAttributeValues, ValidationAware action);

  /**
   * 自動設定項目の代理管理者処理が必要か判断する
   * 
   * @param issuePostMailRule
   * @param action
   */
  public <T extends ValidationAware & TextProvider> boolean hasSurrogate(
      IssuePostMailRule issuePostMailRule, T action);

  /**
   * 自動設定項目のカスタム属性の代理管理者処理が必要か判断する
   * 
   * @param attributeDefMap
   * @param inputAttributeValues
   * @param action
   */
  public <T extends ValidationAware & TextProvider> boolean hasSurrogate(
      Map<Integer, AttributeDef> attributeDefMap,
      List<AttributeValue> inputAttributeValues, T action);
}
