/*
 * Pager condition for the user list. It holds filter fields, a sort key limited to a fixed set,
 * and a sort direction flag. The constructor sets a page size of 20. clone() returns a shallow
 * copy, so a copy can change its paging or sort without touching the original.
 */
package jp.co.cyrera.backlog.dto;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.seasar.dao.pager.DefaultPagerCondition;

/**
 * ユーザー一覧用ページャ検索条件モデルです。リクエストパラメータ q.* から組み立てられる。
 */
public class FindUserCondition extends DefaultPagerCondition implements Cloneable {

    /**
     * The only sort keys setSort accepts, since the key comes from the request.
     */
    private static final Set<String> SORT_VALUE = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList("userId", "name", "mail", "roleType", "lastLoginTime")));

    /**
     * Defined before the fields, but field initializers still run first, so sort starts null and
     * order starts true.
     */
    public FindUserCondition() {
        setLimit(20);
    }

    private Integer spaceId;

    /**
     * ユーザー ID・名前・メールアドレスの部分一致
     */
    private String keyword;

    private Integer partyId;

    private Integer roleTypeId;

    /**
     * No sort key is chosen until setSort receives an allowed value.
     */
    private String sort = null;

    /**
     * Starts true and can be set freely, with no whitelist.
     */
    private boolean order = true;

    public Integer getSpaceId() {
        return spaceId;
    }

    public void setSpaceId(Integer spaceId) {
        this.spaceId = spaceId;
    }

    public String getKeyword() {
        return keyword;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public Integer getPartyId() {
        return partyId;
    }

    public void setPartyId(Integer partyId) {
        this.partyId = partyId;
    }

    public Integer getRoleTypeId() {
        return roleTypeId;
    }

    public void setRoleTypeId(Integer roleTypeId) {
        this.roleTypeId = roleTypeId;
    }

    public String getSort() {
        return sort;
    }

    /**
     * 上記 SORT_VALUE 以外の値は無視します。
     */
    public void setSort(String sort) {
        // The match is exact and case-sensitive: "name" is accepted, while "Name", an empty string
        // or null is ignored and the earlier value stays.
        if (SORT_VALUE.contains(sort)) {
            this.sort = sort;
        }
    }

    public boolean isOrder() {
        return order;
    }

    public void setOrder(boolean order) {
        this.order = order;
    }

    @Override
    public FindUserCondition clone() {
        // Shallow copy: the copy shares keyword and other references, which is harmless here
        // because String and Integer cannot change.
        try {
            return (FindUserCondition) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }
}
