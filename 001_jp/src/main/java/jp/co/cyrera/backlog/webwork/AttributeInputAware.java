package jp.co.cyrera.backlog.webwork;

import com.opensymphony.xwork.ValidationAware;

import java.util.List;

import jp.co.cyrera.backlog.dto.attribute.AttributeValue;

/**
 * カスタム属性の入力を行う画面を持つアクションで利用するインターフェース<br>
 * <br>
 * AttributeInterceptorで利用<br>
 *
 */
public interface AttributeInputAware extends ValidationAware {

  /**
   * アクションからプロジェクトIDを取得する。<br>
   * <br>
   * @return プロジェクトID
   */
  Integer getProjectId();

  /**
   * アクションから課題種別IDを取得する。<br>
   * <br>
   * @return 課題種別ID
   */
  Integer getIssueTypeId();

  /**
   * 属性の値をアクションに持たせる。<br>
   * <br>
   * @param attributeValues 属性入力値のリスト
   */
  void setAttributeValues(List<AttributeValue> attributeValues);

  /**
   * アクションに持たせた属性の値を取得する
   * @return 属性入力値のリスト
   */
  List<AttributeValue> getAttributeValues();

  /**
   * 入力値の整合性チェックで利用する属性値のJsonを持たせる。<br>
   * <br>
   *
   * @param attributeValueJson 属性入力値のリスト(json)
   */
  void setAttributeValueJson(String attributeValueJson);

  /**
   * 初回表示かどうかを取得する。<br>
   * <br>
   * @return 初回表示の場合はtrue
   */
  boolean isInitialView();

}
