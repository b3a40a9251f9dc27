/*
 * Serializable bean of the users columns that lists need. TABLE names the table and every column
 * is set through its setter. getKeyword() joins the name and user ID into one search string.
 */
package jp.co.cyrera.backlog.dto;

import java.io.Serializable;

/**
 * users テーブルから一覧表示に要る列だけを読むユーザー。
 */
public class SimpleUserDto implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final String TABLE = "users";

    /**
     * id is the Integer key, while userId is a separate String identifier.
     */
    private Integer id;
    private String userId;
    private String name;
    private String mailAddress;
    private Integer roleType;
    private String icon;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMailAddress() {
        return mailAddress;
    }

    public void setMailAddress(String mailAddress) {
        this.mailAddress = mailAddress;
    }

    public Integer getRoleType() {
        return roleType;
    }

    public void setRoleType(Integer roleType) {
        this.roleType = roleType;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    /**
     * インクリメンタル検索用の文字列 (名前とユーザ ID)。User.getKeyword と同じ。
     */
    public String getKeyword() {
        // Null parts become empty and the space is always kept. Name "Taro" with a null userId
        // gives "Taro ", and both null give a single space.
        return (name == null ? "" : name) + " " + (userId == null ? "" : userId);
    }
}
