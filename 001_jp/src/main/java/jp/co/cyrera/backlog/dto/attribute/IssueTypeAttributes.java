package jp.co.cyrera.backlog.dto.attribute;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import jp.co.cyrera.backlog.entity.Identity;

/** 課題タイプに紐付いた属性コレクション */
public class IssueTypeAttributes implements Serializable, Identity {

  private static final long serialVersionUID = 2670808624538273575L;
  private Integer issueTypeId;
  private Set<Integer> attributes;

  /**
   * This constructor leaves attributes null until setAttributes is called.
   */
  public IssueTypeAttributes() {
    // 何もしない
  }

  public IssueTypeAttributes(Integer issueTypeId) {
    this.issueTypeId = issueTypeId;
    this.attributes = new HashSet<Integer>();
  }

  /**
   * 課題タイプ ID を取得します。<br/>
   * @return 課題タイプ ID を戻します。
   */
  public Integer getIssueTypeId() {
    return issueTypeId;
  }

  /**
   * 課題タイプ ID を設定します。<br/>
   * @param issueTypeId 課題タイプ ID をセットします。
   */
  public void setIssueTypeId(Integer issueTypeId) {
    this.issueTypeId = issueTypeId;
  }

  /* (非 Javadoc)
   * @see jp.co.cyrera.backlog.entity.Identity#getId()
   */
  @Override
  public Integer getId() {
    return issueTypeId;
  }

  /* (非 Javadoc)
   * @see jp.co.cyrera.backlog.entity.Identity#setId(java.lang.Integer)
   */
  @Override
  public void setId(Integer id) {
    // The id changes only through setIssueTypeId. setId always throws.
    throw new UnsupportedOperationException("課題タイプ ID は読み取り専用です");
  }

  /**
   * 属性の ID を取得します。<br/>
   * @return 属性の ID を戻します。
   */
  public Set<Integer> getAttributes() {
    // Returns the held set itself, so changes made by the caller affect this object.
    return attributes;
  }

  /**
   * 属性の ID を設定します。<br/>
   * @param attributes 属性の ID をセットします。
   */
  public void setAttributes(Set<Integer> attributes) {
    this.attributes = attributes;
  }

}
