/*
 * Contract for actions that accept a whole ViewUserGanttCondition from outside.
 */
package jp.co.cyrera.backlog.webwork.gantt;

import jp.co.cyrera.backlog.dto.gantt.ViewUserGanttCondition;

public interface ViewUserGanttConditionAware {
    public void setCondition(ViewUserGanttCondition condition);
}
