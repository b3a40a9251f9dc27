/*
 * Pager condition for project members. The constructor sets a page size of 20, and clone() returns
 * a field-by-field shallow copy.
 */
package jp.co.cyrera.backlog.dto;

import org.seasar.dao.pager.DefaultPagerCondition;

/**
 * プロジェクト参加ユーザー用ページャ検索条件モデルです。
 */
public class FindProjectUserCondition extends DefaultPagerCondition implements Cloneable {

    private Integer projectId;

    public FindProjectUserCondition() {
        setLimit(20);
    }

    public Integer getProjectId() {
        return projectId;
    }

    public void setProjectId(Integer projectId) {
        this.projectId = projectId;
    }

    @Override
    public FindProjectUserCondition clone() {
        try {
            return (FindProjectUserCondition) super.clone();
        } catch (CloneNotSupportedException e) {
            // This cannot happen because the class implements Cloneable, so it is wrapped instead
            // of declared.
            throw new RuntimeException(e);
        }
    }
}
