/*
 * Lets an action receive the Gantt condition bound from the request.
 */
package jp.co.cyrera.backlog.webwork.gantt;

import jp.co.cyrera.backlog.dto.gantt.ViewProjectGanttCondition;

public interface ViewProjectGanttConditionAware {
    public void setCondition(ViewProjectGanttCondition condition);
}
