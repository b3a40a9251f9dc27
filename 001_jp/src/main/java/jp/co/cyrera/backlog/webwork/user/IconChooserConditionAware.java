/*
 * Marks actions that receive an IconChooserCondition through setCondition; IconChooser implements
 * it.
 */
package jp.co.cyrera.backlog.webwork.user;

public interface IconChooserConditionAware {

    void setCondition(IconChooserCondition condition);
}
