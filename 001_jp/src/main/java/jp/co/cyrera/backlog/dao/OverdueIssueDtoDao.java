/*
 * Gathers issues for summary mails: issues of a project whose due date falls in a range, and
 * overdue issues. Each is offered as a list capped by limit, with a matching count query.
 */
package jp.co.cyrera.backlog.dao;

import java.util.Date;
import java.util.List;

import jp.co.cyrera.backlog.dto.summarymail.OverdueIssueDto;

/**
 * 期限超過案件データ集計用Dao
 *
 */
public interface OverdueIssueDtoDao {
    public static final Class<?> BEAN = OverdueIssueDto.class;
    
    public static final String findByLimitDate_ARGS = "projectId,start,end,limit";
    /**
     * The limit caps only the list. countByLimitDate with the same projectId, start and end gives
     * the full total, e.g. 3 listed out of 12.
     */
    public List<OverdueIssueDto> findByLimitDate(Integer projectId, Date start, Date end, int limit);

    public static final String countByLimitDate_ARGS = "projectId,start,end";
    public int countByLimitDate(Integer projectId, Date start, Date end);

    public static final String findOverdue_ARGS = "projectId,dueDate,limit";
    /**
     * Paired with countOverdue on the same projectId and dueDate, which returns the uncapped
     * total.
     */
    public List<OverdueIssueDto> findOverdue(Integer projectId, Date dueDate, int limit);
    
    public static final String countOverdue_ARGS = "projectId,dueDate";
    public int countOverdue(Integer projectId, Date dueDate);
}
