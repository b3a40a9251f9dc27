/*
 * Records a space key that may not be used. The key is either a literal key or, when regexp is
 * true, a regular expression. It does not extend Entity, so toString and equality use only the key
 * text and the regexp flag. An entry with a null key is never equal to another entry.
 */
package jp.co.cyrera.backlog.entity;

import java.io.Serializable;

/**
 * 予約済みスペースキーエンティティクラスです。
 */
public class ReservedSpaceKey implements Serializable {

	private static final long serialVersionUID = 4557681092281816144L;
	public static final String TABLE = "reserved_space_key";
	public static final String spaceKey_COLUMN = "SPACE_KEY";
	public static final String regexp_COLUMN = "IS_REGEXP";
	private String spaceKey;
	private boolean regexp;

	/**
	 * スペースキーを取得します。<br>
	 * 使用を禁止するスペースキーか、正規表現かは{@link #isRegexp()}で判断できます。
	 * @return スペースキー
	 */
	public String getSpaceKey() {
		return spaceKey;
	}

	public void setSpaceKey(String spaceKey) {
		this.spaceKey = spaceKey;
	}

	/**
	 * スペースキーが正規表現であるかどうかを取得します。
	 * @return スペースキーが正規表現の場合はtrue、そうでない場合はfalse
	 */
	public boolean isRegexp() {
		return regexp;
	}

	public void setRegexp(boolean regexp) {
		this.regexp = regexp;
	}

	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append("spaceKey=").append(spaceKey);
		sb.append(",");
		sb.append("regexp=").append(regexp);
		return sb.toString();
	}

	public boolean equals(final Object obj) {
		if (! (obj instanceof ReservedSpaceKey)) {
			return false;
		}

		final ReservedSpaceKey castObj = (ReservedSpaceKey) obj;
		// With both keys null the result is false, so an entry without a key is not equal even to
		// itself.
		if (spaceKey == null && castObj.getSpaceKey() == null) {
			return false;
		}

		// Key text and kind must both match: "abc" as a literal and "abc" as a regular expression
		// are different entries.
		return spaceKey != null && spaceKey.equals(castObj.getSpaceKey()) && castObj.isRegexp() == regexp;
	}

	public int hashCode() {
		int hash = 17;
		// Boolean.hashCode gives 1231 for true and 1237 for false. That value is added to 17*31
		// plus the key's hash, with the key part taken as 0 when the key is null.
		hash = hash * 31 + (spaceKey != null ? spaceKey.hashCode() : 0) + (Boolean.valueOf(regexp)).hashCode();
		return hash;
	}

}
