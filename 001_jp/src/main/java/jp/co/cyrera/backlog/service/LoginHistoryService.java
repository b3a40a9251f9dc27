package jp.co.cyrera.backlog.service;

import javax.servlet.http.HttpServletRequest;

import jp.co.cyrera.backlog.entity.User;

public interface LoginHistoryService {

    public void log(HttpServletRequest request, Long clientTimezoneOffset, User user);

    /**
     * daysToExpire and keepCount are primitive ints, so only userId can be null.
     */
    public void deleteOldRecordsByUserId(Integer userId, int daysToExpire, int keepCount);
}
