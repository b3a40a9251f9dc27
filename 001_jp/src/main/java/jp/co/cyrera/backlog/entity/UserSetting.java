/*
 * Holds per-user preferences keyed by userId: whether created issues are shown, a private address
 * flag and key, a count and a disabled-types string for recent updates, and toggles for collapsing
 * comments and for shortcut keys. The _COLUMN constants give the column name for each setting.
 * Getters and setters only store and return values.
 */
package jp.co.cyrera.backlog.entity;

import java.io.Serializable;

public class UserSetting extends Entity implements Serializable {
	private static final long serialVersionUID = 7628462559727686789L;

	public static final String TABLE = "user_setting";
	public static final String showCreatedIssue_COLUMN = "SHOW_CREATED_ISSUE";
	public static final String usePrivateAddress_COLUMN = "USE_PRIVATE_ADDRESS";
	public static final String privateAddressKey_COLUMN = "PRIVATE_ADDRESS_KEY";
	public static final String lastUpdatedNum_COLUMN = "LAST_UPDATED_NUM";
	/**
	 * The column name reads DISABLED, while the field and its accessors use Disable.
	 */
	public static final String lastUpdatedDisableTypes_COLUMN = "LAST_UPDATED_DISABLED_TYPES";
	public static final String useCollapseComment_COLUMN = "USE_COLLAPSE_COMMENT";
	public static final String useShortcutKey_COLUMN = "USE_SHORTCUT_KEY";

	private Integer userId;
	/**
	 * The primitive flags declared here start false, while useCollapseComment and useShortcutKey
	 * below start true.
	 */
	private boolean showCreatedIssue;
	private boolean usePrivateAddress;
	private String privateAddressKey;
	/**
	 * Boxed, so it stays null until set.
	 */
	private Integer lastUpdatedNum;
	private String lastUpdatedDisableTypes;

	public Integer getUserId() {
		return userId;
	}

	public void setUserId(Integer userId) {
		this.userId = userId;
	}

	/**
	 * These boolean getters use the get prefix, unlike isUseCollapseComment and isUseShortcutKey
	 * further down.
	 */
	public boolean getShowCreatedIssue() {
		return showCreatedIssue;
	}

	public void setShowCreatedIssue(boolean showCreatedIssue) {
		this.showCreatedIssue = showCreatedIssue;
	}

	public boolean getUsePrivateAddress() {
		return usePrivateAddress;
	}

	public void setUsePrivateAddress(boolean usePrivateAddress) {
		this.usePrivateAddress = usePrivateAddress;
	}

	public String getPrivateAddressKey() {
		return privateAddressKey;
	}

	public void setPrivateAddressKey(String privateAddressKey) {
		this.privateAddressKey = privateAddressKey;
	}

	public Integer getLastUpdatedNum() {
		return lastUpdatedNum;
	}

	public void setLastUpdatedNum(Integer lastUpdatedNum) {
		this.lastUpdatedNum = lastUpdatedNum;
	}

	public String getLastUpdatedDisableTypes() {
		return lastUpdatedDisableTypes;
	}

	/**
	 * Stores the argument in lastUpdatedDisableTypes, even though the parameter is named
	 * lastUpdatedTypes.
	 */
	public void setLastUpdatedDisableTypes(String lastUpdatedTypes) {
		this.lastUpdatedDisableTypes = lastUpdatedTypes;
	}

	private boolean useCollapseComment = true;

	public boolean isUseCollapseComment() {
		return useCollapseComment;
	}

	public void setUseCollapseComment(boolean useCollapseComment) {
		this.useCollapseComment = useCollapseComment;
	}

	private boolean useShortcutKey = true;

	public boolean isUseShortcutKey() {
		return useShortcutKey;
	}

	public void setUseShortcutKey(boolean useShortcutKey) {
		this.useShortcutKey = useShortcutKey;
	}
}
