/*
 * Represents a user's permissions as a bit set held in one int. Each ROLE_ constant is a single
 * bit, each GROUP_ constant ORs bits into a preset, and an instance keeps its current pattern in
 * roleType. addRole, removeRole and hasRole work bit by bit, while isAdmin, isDeveloper and
 * isViewer compare the whole pattern against a preset. A static block builds a name-to-bit table
 * from the ROLE_ fields by reflection, and the static getRoleType(String) reads that table.
 */
package jp.co.cyrera.backlog.entity;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

public class Role implements Serializable {
	private static final long serialVersionUID = 8199680317682717392L;

	/** ロール種別：なし */
	public static int ROLE_NONE = 0x00000000;

	/** ロール種別：プロジェクトの作成 */
	public static int ROLE_CREATE_PROJECT = 0x00000001;

	/** ロール種別：コンポーネントの作成 */
	public static int ROLE_CREATE_COMPONENT = 0x00000002;

	/** ロール種別：課題の登録 */
	public static int ROLE_POST_ISSUE = 0x00000004;

	/** ロール種別：課題の編集 */
	public static int ROLE_EDIT_ISSUE = 0x00000008;

	/** ロール種別：コメントの追加 */
	public static int ROLE_POST_COMMENT = 0x00000010;

	/** ロール種別：ユーザの管理 */
	public static int ROLE_EDIT_USER = 0x00000020;

	/** ロール種別：プロフィールの編集 */
	public static int ROLE_EDIT_PROFILE = 0x00000040;

	/** ロール種別：属性の作成 */
	public static int ROLE_CREATE_ATTRIBUTE = 0x00000080;

	/** 通常ユーザのロール種別を表すビットパターン */
	public static int GROUP_USER = ROLE_POST_ISSUE | ROLE_POST_COMMENT | ROLE_EDIT_PROFILE;

	/** 開発メンバーのロール種別を表すビットパターン */
	public static int GROUP_DEVELOPER = GROUP_USER | ROLE_EDIT_ISSUE | ROLE_CREATE_COMPONENT | ROLE_EDIT_PROFILE;

	/** 管理者のロール種別を表すビットパターン */
	public static int GROUP_ADMIN = GROUP_DEVELOPER | ROLE_CREATE_PROJECT |
			ROLE_EDIT_USER | ROLE_EDIT_PROFILE | ROLE_CREATE_ATTRIBUTE;

	/** 閲覧メンバーのロール種別を表すビットパターン */
	public static int GROUP_VIEWER = ROLE_EDIT_PROFILE;

	/** ゲスト(課題の登録者として登録されているユーザ)のロール種別を表すビットパターン */
	public static int GROUP_GUEST_REPORTER = ROLE_POST_ISSUE | ROLE_POST_COMMENT;

	/** ゲスト(課題の参加者として登録されているユーザ)のロール種別を表すビットパターン */
	public static int GROUP_GUEST_VIEWER = ROLE_NONE;

	/**
	 * Maps each ROLE_ constant's name without its prefix, for example POST_ISSUE, to its bit;
	 * GROUP_ fields are not included. The map must be created before the static block below runs,
	 * and its position above that block ensures this.
	 */
	private static Map<String, Integer> roles = new HashMap<String, Integer>();

	private int roleType;

	static {
		Field[] fields = Role.class.getDeclaredFields();
		for (int i = 0; i < fields.length; i++) {
			Field field = fields[i];
			String name = field.getName();
			// Only int fields whose names start with ROLE_ are taken, so the long serialVersionUID
			// and the GROUP_ presets are skipped; substring(5) drops the five-character prefix.
			if (field.getType() == int.class && name.startsWith("ROLE_")) {
				try {
					// Passing null works because the fields read here are static.
					roles.put(name.substring(5), (Integer) field.get(null));
				} catch (IllegalAccessException e) {
					throw new RuntimeException(e);
				}
			}
		}
	}

	public int getRoleType() {
		return roleType;
	}

	public void setRoleType(int roleType) {
		this.roleType = roleType;
	}

	/*
	 * メソッド定義
	 */

	public void addRole(int roleType){
		// ORs the bits in, so adding a bit that is already set changes nothing: 0x54 plus 0x08
		// gives 0x5C.
		this.roleType |= roleType;
	}

	public void removeRole(int roleType){
		// Clears only the given bits and leaves the others set: 0x5E with 0x08 removed gives 0x56.
		this.roleType &= ~roleType;
	}

	/**
	 * ロールパターンが指定されたロール種別を含むかどうか
	 * @param roleType
	 */
	public boolean hasRole(int roleType){
		// True if any of the given bits is set, not all of them. hasRole(GROUP_USER) is true for
		// GROUP_VIEWER (0x40) because the profile bit is shared, and passing ROLE_NONE (0) always
		// yields false.
		return (this.roleType & roleType) != 0;
	}

	/**
	 * 管理者か判定
	 * @return 管理者の場合はtrue、そうでない場合はfalse
	 */
	public boolean isAdmin(){
		// GROUP_ADMIN works out to 0x5E|0x01|0x20|0x80 = 0xFF, all eight bits, and the test is
		// exact equality, so a pattern missing any one bit is not admin.
		return getRoleType() == GROUP_ADMIN;
	}

	/**
	 * 開発者か判定
	 * @return 開発者または管理者の場合はtrue、そうでない場合はfalse
	 */
	public boolean isDeveloper(){
		// GROUP_USER is 0x04|0x10|0x40 = 0x54 and GROUP_DEVELOPER is 0x54|0x08|0x02 = 0x5E. Like
		// isAdmin, this needs an exact match, so a developer with one extra role added returns
		// false.
		return isAdmin() || getRoleType() == GROUP_DEVELOPER;
	}

	/**
	 * 閲覧者か判定
	 * @return 閲覧者またはゲストの場合はtrue、そうでない場合はfalse
	 */
	public boolean isViewer(){
		// GROUP_VIEWER is 0x40 and GROUP_GUEST_VIEWER is 0, so only those two exact patterns
		// count.
		return getRoleType() == GROUP_VIEWER || getRoleType() == GROUP_GUEST_VIEWER;
	}

	public static final int getRoleType(String roleName) {
		// The lookup uses the exact, case-sensitive name without the ROLE_ prefix: "EDIT_USER"
		// gives 0x20, while "ROLE_EDIT_USER" is not found and throws below.
		Integer roleType = roles.get(roleName);
		if (roleType == null) {
			throw new RuntimeException("Role type not found : name=" + roleName);
		}
		return roleType;
	}

	/*
	 * オーバーライド
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("roleType=").append(roleType);
		return sb.toString();
	}

	@Override
	public boolean equals(Object obj) {
		if(!(obj instanceof Role)){
			return false;
		}

		Role castObj = (Role)obj;
		// Equality depends on the bit pattern alone.
		return castObj.getRoleType() == this.roleType;
	}
	
	
}
