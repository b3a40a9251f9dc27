/*
 * Gantt condition for one user's view, accepting only no grouping (0) or grouping by project (4),
 * so any other code leaves the grouping unchanged.
 */
package jp.co.cyrera.backlog.dto.gantt;

import java.io.Serializable;

/**
 * ガントチャートの表示条件を保持します。（ユーザ個人）
 *
 */
public class ViewUserGanttCondition extends AbstractGanttCondition implements Serializable{

    private static final long serialVersionUID = 297538088670679131L;

    
    /**
     * {@inheritDoc}
     */
    @Override
    boolean isAcceptableGrouping(Integer grouping) {
    	return grouping == GROUPING_NONE ||
			   grouping == GROUPING_PROJECT;
    }
}
