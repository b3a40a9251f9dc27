/*
 * Holds the paging settings and filters for listing post mail log records, passed on as a pager
 * condition because it extends DefaultPagerCondition. The constructor runs init(), which sets a
 * limit of 100 at offset 0 and clears the project. getThresholdDate turns the optional day count
 * into a cutoff date.
 */
package jp.co.cyrera.backlog.dto;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

import jp.co.cyrera.backlog.util.ClockWrapper;

import org.seasar.dao.pager.DefaultPagerCondition;

public class FindIssuePostMailLogCondition extends DefaultPagerCondition implements Serializable {

    private static final long serialVersionUID = -2842123767402262293L;

    public static final int DEFAULT_LIMIT = 100;

    public FindIssuePostMailLogCondition() {
        init();
    }

    public void init() {
        // pagerCondition
        setLimit(DEFAULT_LIMIT);
        setOffset(0);
        setCount(0);
        // custom
        setProjectId(null);
    }

    private Integer projectId;
    private Integer limitDays;

    public void setProjectId(Integer projectId) {
        this.projectId = projectId;
    }

    public Integer getProjectId() {
        return projectId;
    }

    public void setLimitDays(Integer limitDays) {
        this.limitDays = limitDays;
    }

    public Integer getLimitDays() {
        return limitDays;
    }

    public Date getThresholdDate() {
        // With no day count, no cutoff applies and null is returned.
        if (limitDays == null) {
            return null;
        }
        Date serverNow = ClockWrapper.now();
        Calendar cal = Calendar.getInstance();
        cal.setTime(serverNow);
        // Counts back from ClockWrapper.now() and then sets the time to midnight in the default
        // time zone. For example, with limitDays 7 and a current time of 15:30 on day D, the
        // result is 00:00 on D minus 7.
        cal.add(Calendar.DATE, -1 * limitDays.intValue());

        // 時間を0～0にする。
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }
}
