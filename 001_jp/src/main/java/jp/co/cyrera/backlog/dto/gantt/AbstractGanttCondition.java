/*
 * Holds the display settings of a Gantt chart (start date, span, grouping mode and a list of
 * status ids) and turns them into a query string or a readable summary. Subclasses decide which
 * grouping values are allowed through isAcceptableGrouping, which setGrouping checks before
 * storing. Defaults are span 3, grouping GROUPING_NONE and status ids 1, 2 and 3, while startDate
 * stays null until it is set.
 */
package jp.co.cyrera.backlog.dto.gantt;

import java.io.Serializable;
import java.util.Date;

import jp.co.cyrera.backlog.util.ArrayUtil;
import jp.co.cyrera.backlog.util.DateFormatUtil;

/**
 * ガントチャートの表示条件を保持します。
 *
 */
public abstract class AbstractGanttCondition implements Serializable{

    private static final long serialVersionUID = 6065030384476991757L;

    /**
     * Span used when setSpan is never called; setSpan(null) replaces it, and the query string then
     * carries the text null.
     */
    public static final Integer DEFAULT_SPAN = new Integer(3);

    /**
     * Grouping codes shared by every subclass, each of which accepts only a subset: the project
     * view takes 0, 1, 2, 3 and 5, and the user view takes 0 and 4.
     */
    public static final int GROUPING_NONE = 0;
    public static final int GROUPING_ASSIGNEE = 1;
    public static final int GROUPING_MILESTONE = 2;
    public static final int GROUPING_COMPONENT = 3;
    public static final int GROUPING_PROJECT = 4;
    public static final int GROUPING_PARENT_CHILD = 5;

    
    /**
     * 開始日
     */
    private Date startDate;
    
    public Date getStartDate() {
    	return startDate;
    }
    
    public void setStartDate(Date startDate) {
    	this.startDate = startDate;
    }

    /**
     * 期間
     */
    private Integer span = DEFAULT_SPAN;
    
    public Integer getSpan() {
        return span;
    }
    
    public void setSpan(Integer span) {
        this.span = span;
    }

    /**
     * 表示切替
     */
    private Integer grouping = GROUPING_NONE;
    
    public Integer getGrouping() {
    	return grouping;
    }
    
    /**
     * 表示切替を設定します。
     * <p/>
     * 設定可能な値は、サブクラスの{@link #isAcceptableGrouping(Integer)}
     * の定義にしたがいます。 
     * <p/>
     * 定義にはない値が指定された場合は、設定を無視します。
     * 
     * @param grouping　表示切替
     */
    public void setGrouping(Integer grouping) {
    	// A rejected value leaves the previous grouping in place without any error, so only
    	// getGrouping shows whether the call took effect. Both subclasses unbox the argument to
    	// compare it with int constants, so null throws NullPointerException instead of being
    	// ignored.
    	if(isAcceptableGrouping(grouping)){
    		this.grouping = grouping;
    	}
    }
    
    /**
     * 表示切替が設定可能かどうか確認します。
     * 
     * @param grouping　表示切替
     * @return 表示切替が設定可能な場合は true、それ以外の場合は false
     */
    abstract boolean isAcceptableGrouping(Integer grouping);
    
    
    /**
     * ステータス
     */
    private Integer[] statusId = new Integer[] {
        1, 
        2, 
        3
    };
    
    /**
     * ステータスを設定します。null の要素は取り除かれます。
     * 
     * @param statusId ステータス
     */
    public void setStatusId(Integer[] statusId) {
    	// The whole default list 1, 2, 3 is replaced by the given ids, not extended.
    	this.statusId = ArrayUtil.removeNull(statusId);
    }

    /**
     * ステータスを取得します。
     * 
     * @return ステータス
     */
    public Integer[] getStatusId() {
    	return statusId;
    }
    

    /**
     * 設定の一覧をクエリ文字列として作成します。
     * 
     * @param conditionName 設定名
     * @param dateFormatUtil  startDateをフォーマットするためのUtil
     * @return 設定の一覧をクエリ文字列
     */
    public String toQueryString(String conditionName, DateFormatUtil dateFormatUtil) {
    	StringBuilder sb = new StringBuilder();
    	// Every parameter is prefixed with conditionName and a dot, and the date is written as
    	// yyyy/MM/dd. For conditionName c, span 3 and grouping 1, the fixed part reads
    	// c.startDate=...&c.span=3&c.grouping=1.
    	sb.append(conditionName).append(".startDate=").append(dateFormatUtil.formatNoShift("yyyy/MM/dd", startDate));
        sb.append("&");
        sb.append(conditionName).append(".span=").append(span);
        sb.append("&");
        sb.append(conditionName).append(".grouping=").append(grouping);

        // ステータス
        if (statusId != null && statusId.length > 0) {
            // Each status becomes its own repeated parameter, so ids 1 and 2 add
            // &c.statusId=1&c.statusId=2.
            for (int i = 0; i < statusId.length; i++) {
                sb.append("&");
                sb.append(conditionName).append(".statusId=").append(statusId[i]);
            }
        } else {
            // With no statuses an empty c.statusId= is still written, so the parameter is present
            // with an empty value rather than absent.
            sb.append("&");
            sb.append(conditionName).append(".statusId=");
        }
    	return sb.toString();
    }
    
    @Override
    public String toString() {
    	// In this summary startDate is printed with Date.toString, not in the yyyy/MM/dd form used
    	// by toQueryString.
    	StringBuilder sb = new StringBuilder();
    	sb.append("startDate=").append(startDate);
        sb.append(",");
        sb.append("span=").append(span);
        sb.append(",");
        sb.append("grouping=").append(grouping);
        sb.append(",");
        
        // ステータス
        sb.append("statusId=").append("[");
        // Ids are joined by commas inside brackets, giving statusId=[1,2,3] for the defaults and
        // statusId=[] for a null or empty array.
        if (statusId != null && statusId.length > 0) {
            for (int i = 0; i < statusId.length; i++) {
                if (i != 0) {
                    sb.append(",");
                }
                sb.append(statusId[i]);
            }
        }
        sb.append("]");
        
    	return sb.toString();
    }
}
