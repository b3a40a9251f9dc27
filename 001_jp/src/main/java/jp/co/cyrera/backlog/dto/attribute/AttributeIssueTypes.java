/*
 * Pairs a fixed attribute ID with a replaceable list of issue types. The list starts null, is
 * replaced whole through its setter and is returned as the same object.
 */
package jp.co.cyrera.backlog.dto.attribute;

import java.io.Serializable;
import java.util.List;

import jp.co.cyrera.backlog.entity.IssueType;

/** カスタム属性を使う課題タイプの一覧 */
public class AttributeIssueTypes implements Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * Final and set only in the constructor, so it identifies the attribute for the life of this
   * object.
   */
  private final Integer attributeId;

  /**
   * 課題タイプに紐付けた属性で、紐付けがひとつもなければ null。
   */
  private List<IssueType> issueTypes;

  public AttributeIssueTypes(Integer attributeId) {
    this.attributeId = attributeId;
  }

  public Integer getAttributeId() {
    return attributeId;
  }

  public List<IssueType> getIssueTypes() {
    return issueTypes;
  }

  public void setIssueTypes(List<IssueType> issueTypes) {
    this.issueTypes = issueTypes;
  }
}
