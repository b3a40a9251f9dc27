/*
 * Base for issue link rows, holding two boxed ids: the issue and the linked row.
 * AbstractIssueVersion adds the linked Version object.
 */
package jp.co.cyrera.backlog.entity;

/**
 * 課題と関連エンティティ(カテゴリー、バージョン)の関連の基底クラス。
 */
public abstract class AbstractIssueLink extends Entity {

	private static final long serialVersionUID = 1L;

	private Integer issueId;
	/**
	 * Generic id of the linked row; what it refers to depends on the subclass.
	 */
	private Integer linkId;

	public Integer getIssueId() {
		return issueId;
	}

	public void setIssueId(Integer issueId) {
		this.issueId = issueId;
	}

	public Integer getLinkId() {
		return linkId;
	}

	public void setLinkId(Integer linkId) {
		this.linkId = linkId;
	}

}
