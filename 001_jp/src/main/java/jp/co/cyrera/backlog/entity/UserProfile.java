/*
 * Holds a user's profile row, with its URLs stored as one newline-joined string in urls.
 * getUrllist splits that string once and caches the resulting array in urllist. setUrllist works
 * the other way, storing the array and rebuilding urls from it. equals and hashCode both rest on
 * userId alone.
 */
package jp.co.cyrera.backlog.entity;

import java.io.Serializable;

public class UserProfile extends Entity implements Serializable {
	private static final long serialVersionUID = -5217675425934360364L;

	/**
	 * sex is a Boolean, so besides these two values it can also be null.
	 */
	public static final Boolean SEX_MALE = true;
	public static final Boolean SEX_FEMALE = false;

	public static final String TABLE = "user_profile";
	public static final String userId_COLUMN = "USER_ID";
	public static final int u_RELNO = 0;
	public static final String u_RELKEYS = "USER_ID:ID";

	private Integer userId;
	private Boolean sex;
	private String location;
	private String biography;
	private String urls;
	private User user;

	/** URLsを１件分格納する文字列配列変数 */
	private String[] urllist = null;

	/*
	 * ゲッタ/セッタ
	 */
	public Integer getUserId() {
		return userId;
	}

	public void setUserId(Integer userId) {
		this.userId = userId;
	}

	public Boolean getSex() {
		return sex;
	}

	public void setSex(Boolean sex) {
		this.sex = sex;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getBiography() {
		return biography;
	}

	public void setBiography(String biography) {
		this.biography = biography;
	}

	public String getUrls() {
		return urls;
	}

	public void setUrls(String urls) {
		this.urls = urls;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	/**
	 * getU and setU read and write the same user field, matching the u_ relation constants.
	 */
	public User getU() {
		return getUser();
	}

	public void setU(User user) {
		setUser(user);
	}

	public String[] getUrllist() {
		if (urllist == null) {
			// The array is built only on the first call. A later setUrls does not clear an array
			// already built, so the cached list keeps the old URLs.
			if (urls == null || urls.length() == 0) {
				urllist = new String[0];
			} else {
				// split drops trailing empty parts: "a\n\nb" gives [a, , b] and "a\n" gives [a].
				urllist = urls.split("\n");
			}
		}
		return urllist;
	}

	public void setUrllist(String[] urllist) {
		// Keeps the caller's array itself; the line breaks removed below are removed only from
		// urls.
		this.urllist = urllist;
		// A null or empty array sets urls to null, not to an empty string.
		if (urllist == null || urllist.length <= 0) {
			urls = null;
		} else {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < urllist.length; i++) {
				String url = urllist[i].replaceAll("\r\n|\r|\n", ""); // URLから改行コードを除去する
				sb.append(url);
				if (i < urllist.length - 1) {
					sb.append("\n"); // 最終行以外には改行を加える
				}
			}
			urls = sb.toString();
		}
	}

	/*
	 * オーバーライド
	 */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof UserProfile)) {
			return false;
		}
		UserProfile castObj = (UserProfile) obj;
		return castObj.getUserId() != null && castObj.getUserId().equals(userId);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(super.toString());

		return sb.toString();
	}

	@Override
	public int hashCode() {
		int hash = 17;
		// userId 3 gives 17*31+3 = 530 and a null userId gives 527, so two profiles that are equal
		// by userId get the same hash.
		hash = hash * 31 + (userId != null ? userId.intValue() : 0);
		return hash;
	}
}
