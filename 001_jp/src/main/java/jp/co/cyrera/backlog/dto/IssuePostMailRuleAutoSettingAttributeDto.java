/*
 * Plain serializable holder for one custom attribute's auto-set value. It has a variable name, a
 * value and free text, with no checks on any of them.
 */
package jp.co.cyrera.backlog.dto;

import java.io.Serializable;

/**
 * メールによる課題登録の自動設定のうち、カスタム属性 1 つ分の値。XStream で XML
 * (要素名 attribute) に保存されるので、フィールド名を変えると保存済みの設定が読めなくなる。
 */
public class IssuePostMailRuleAutoSettingAttributeDto implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * 属性値の変数名
     */
    private String name;

    /**
     * 属性値。単一値か、複数選択のときは配列。
     */
    private Object value;

    /**
     * 自由記述
     */
    private String otherText;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public String getOtherText() {
        return otherText;
    }

    public void setOtherText(String otherText) {
        this.otherText = otherText;
    }
}
