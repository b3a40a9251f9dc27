package jp.co.cyrera.backlog.dto;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.seasar.dao.pager.DefaultPagerCondition;

/**
 * パーティユーザー用ページャ検索条件モデルです。
 */
public class FindPartyUserCondition extends DefaultPagerCondition implements Cloneable {

    /**
     * The only sort keys setSort accepts. The set is unmodifiable.
     */
    private static final Set<String> SORT_VALUE = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList("name", "mail")));

    /**
     * Page size 20 is written as a literal here.
     */
    public FindPartyUserCondition() {
        setLimit(20);
    }

    private Integer spaceId;

    private Integer partyId;

    /**
     * Stays null until a valid key is set. setSort(null) is ignored, since the set never contains
     * null, so the key cannot be cleared again.
     */
    private String sort = null;

    private boolean order = true;

    /**
     * 取得します。
     *
     * @return 取得した {@link Integer}
     */
    public Integer getSpaceId() {
        return spaceId;
    }

    /**
     * 設定します。
     *
     * @param spaceId {@link Integer}
     */
    public void setSpaceId(Integer spaceId) {
        this.spaceId = spaceId;
    }

    /**
     * 取得します。
     *
     * @return 取得した {@link Integer}
     */
    public Integer getPartyId() {
        return partyId;
    }

    /**
     * 設定します。
     *
     * @param partyId {@link Integer}
     */
    public void setPartyId(Integer partyId) {
        this.partyId = partyId;
    }

    /**
     * ソートキーを取得します。
     *
     * @return ソートキー（name もしくは mail）
     */
    public String getSort() {
        return sort;
    }

    /**
     * ソートキーを設定します。
     *
     * @param sort 指定可能な値は以下のみです。
     *             <ul>
     *             <li><code>name</code>: ユーザー名でソート</li>
     *             <li><code>mail</code>: メールアドレスでソート</li>
     *             </ul>
     *             上記以外の値を指定した場合には何も処理されません。
     */
    public void setSort(String sort) {
        if (SORT_VALUE.contains(sort)) {
            this.sort = sort;
        }
    }

    /**
     * 昇順で取得するかどうかを設定します。
     *
     * @param order trueの場合は昇順でソートします。falseの場合は降順でソートします。
     */
    public void setOrder(boolean order) {
        this.order = order;
    }

    /**
     * 昇順で取得するかどうかを返します。
     *
     * @return trueの場合は昇順です。falseの場合は降順です。
     */
    public boolean isOrder() {
        return order;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FindPartyUserCondition clone() {
        try {
            return (FindPartyUserCondition) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }

}
