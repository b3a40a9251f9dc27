package jp.co.cyrera.backlog.entity;

/**
 * Expresses possibility of duplication linked.
 */
public interface MaxIdentity {

	/**
	 * Gets the Primary Key ID. Represents the IDENTITY.
	 * 
	 * @return id The value of personal key
	 * @see #setKeyId
	 */
	Integer getKeyId();
	
	/**
	 * Sets the Primary Key ID.
	 * 
	 * @param keyId
	 *            The value of personal key
	 * @see #getKeyId
	 */
	void setKeyId(Integer keyId);
	
	/**
	 * エンティティの件数取得条件を返します. 実装を正しく記述していなければ、正しい動作を保証しません.
	 * @return エンティティの件数取得条件
	 */
	Integer getMaxCondition();

}
