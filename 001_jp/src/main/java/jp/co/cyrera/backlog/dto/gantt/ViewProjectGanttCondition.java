/*
 * Gantt condition for a whole-project view, accepting every grouping code except project.
 */
package jp.co.cyrera.backlog.dto.gantt;

import java.io.Serializable;

/**
 * ガントチャートの表示条件を保持します。（プロジェクト全体）
 *
 */
public class ViewProjectGanttCondition extends AbstractGanttCondition implements Serializable{

    private static final long serialVersionUID = 297538088670679131L;

    
    /**
     * {@inheritDoc}
     */
    @Override
    boolean isAcceptableGrouping(Integer grouping) {
    	// Each == unboxes the Integer and compares it numerically with an int constant; null
    	// throws NullPointerException.
    	return grouping == GROUPING_NONE ||
    		   grouping == GROUPING_ASSIGNEE ||
    		   grouping == GROUPING_MILESTONE ||
    		   grouping == GROUPING_COMPONENT ||
    		   grouping == GROUPING_PARENT_CHILD;
    }
}
