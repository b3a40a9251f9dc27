package jp.co.cyrera.backlog.service;

import javax.servlet.http.HttpServletRequest;

import jp.co.cyrera.backlog.entity.User;

public interface LoginHistoryService {

    public void log(HttpServletRequest request, Long errorType, User user);

    /**
     * limit and startDays are primitive ints, so only userId can be null.
     */
    public void deleteOldRecordsByUserId(Integer userId, int limit, int startDays);
}
