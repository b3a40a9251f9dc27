/*
 * Records a login's request and user details as a login history row and queues a
 * DeleteLoginHistoryJob that later prunes that user's older rows. The job receives the user id and
 * the injected daysToExpire and keepCount values as string parameters, and
 * deleteOldRecordsByUserId applies the pruning rule for given values. Both public methods catch
 * every exception and only log it, so failures never reach the caller.
 */
package jp.co.cyrera.backlog.service.impl;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import jp.co.cyrera.backlog.dao.CommonDao;
import jp.co.cyrera.backlog.dao.LoginHistoryDao;
import jp.co.cyrera.backlog.entity.JobQueue;
import jp.co.cyrera.backlog.entity.LoginHistory;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.job.DeleteLoginHistoryJob;
import jp.co.cyrera.backlog.service.LoginHistoryService;
import jp.co.cyrera.backlog.service.job.JobParameterService;
import jp.co.cyrera.backlog.service.job.JobQueueService;
import jp.co.cyrera.backlog.util.DateUtil;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LoginHistoryServiceImpl implements LoginHistoryService {

    private Log LOGGER = LogFactory.getLog(LoginHistoryServiceImpl.class);

    private LoginHistoryDao loginHistoryDao;
    private CommonDao commonDao;
    private JobQueueService jobQueueService;
    private JobParameterService jobParameterService;
    /**
     * Days after which history may be pruned; this and keepCount must be injected before log runs,
     * since both are converted with toString there.
     */
    private Integer daysToExpire;
    /**
     * How many of the user's newest rows the pruning keeps regardless of age.
     */
    private Integer keepCount;

    public void setLoginHistoryDao(LoginHistoryDao loginHistoryDao) {
        this.loginHistoryDao = loginHistoryDao;
    }

    public void setCommonDao(CommonDao commonDao) {
        this.commonDao = commonDao;
    }

    public void setJobQueueService(JobQueueService jobQueueService) {
        this.jobQueueService = jobQueueService;
    }

    public void setJobParameterService(JobParameterService jobParameterService) {
        this.jobParameterService = jobParameterService;
    }

    public void setDaysToExpire(Integer daysToExpire) {
        this.daysToExpire = daysToExpire;
    }

    public void setKeepCount(Integer keepCount) {
        this.keepCount = keepCount;
    }

    @Override
    public void log(HttpServletRequest request, Long clientTimezoneOffset, User user) {
        LoginHistory loginHistory = new LoginHistory();
        Locale locale = request.getLocale();
        // When the request has no locale, the locale column is left unset.
        if (locale != null) {
            loginHistory.setLocale(locale.toString());
        }
        // StringUtils.substring caps each value at 255 characters and returns null for null, so
        // absent headers stay null; e.g. a 300-character User-Agent keeps its first 255.
        loginHistory.setLocalName(StringUtils.substring(request.getLocalName(), 0, 255));
        loginHistory.setLocalAddr(StringUtils.substring(request.getLocalAddr(), 0, 255));
        loginHistory.setLocalPort(request.getLocalPort());
        loginHistory.setRemoteAddr(StringUtils.substring(request.getRemoteAddr(), 0, 255));
        loginHistory.setRemoteHost(StringUtils.substring(request.getRemoteHost(), 0, 255));
        loginHistory.setRemotePort(request.getRemotePort());
        loginHistory.setUserAgent(StringUtils.substring(request.getHeader("User-Agent"), 0, 255));
        loginHistory.setAcceptLanguage(StringUtils.substring(request.getHeader("Accept-Language"), 0, 255));
        loginHistory.setAcceptEncoding(StringUtils.substring(request.getHeader("Accept-Encoding"), 0, 255));
        loginHistory.setAcceptCharset(StringUtils.substring(request.getHeader("Accept-Charset"), 0, 255));
        loginHistory.setClientTimezoneOffset(clientTimezoneOffset);
        loginHistory.setUserId(user.getId());
        loginHistory.setSpaceId(user.getSpaceId());
        loginHistory.setUserUserId(user.getUserId());
        loginHistory.setUserLang(user.getLang());
        loginHistory.setUserTimezone(user.getTimezone());
        loginHistory.setUserLastLoginTime(user.getLastLoginTime());

        // A failure at any step below skips the later steps and is only logged with the entity, so
        // the login itself continues.
        try {
            loginHistoryDao.insert(loginHistory);
            JobQueue jobQueue = new JobQueue();
            jobQueue.setJobName(DeleteLoginHistoryJob.class.getName());
            // The queue row is inserted before its parameters because insertFromMap keys them by
            // jobQueue.getId().
            jobQueueService.insert(jobQueue);

            Map<String, String> parameters = new HashMap<String, String>();
            parameters.put("userId", user.getId().toString());
            parameters.put("daysToExpire", daysToExpire.toString());
            parameters.put("keepCount", keepCount.toString());
            jobParameterService.insertFromMap(jobQueue.getId(), parameters);
        } catch (Exception e) {
            if (LOGGER.isErrorEnabled()) {
                LOGGER.error("Could not insert login_history. " + loginHistory, e);
            }
        }
    }

    /**
     * Cuts one user's history at the earlier of two dates: the updated time the DAO finds when
     * counting keepCount rows from the newest, and now minus daysToExpire days.
     */
    @Override
    public void deleteOldRecordsByUserId(Integer userId, int daysToExpire, int keepCount) {
        try {
            Date updated = loginHistoryDao.findOldestUpdatedInCountFormNewerByUserId(userId, keepCount);
            // No such date means there is nothing to prune, so nothing is deleted.
            if (updated == null) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Recoeds that need to be deleted was not found.");
                }
                return;
            }

            Date current = commonDao.getNow();
            Date expire = DateUtil.add(current, Calendar.DATE, daysToExpire * -1);
            Date older;
            // For example, with daysToExpire 30, if that record was updated 10 days ago the cutoff
            // is 30 days ago; if it was updated 50 days ago the cutoff stays at 50 days ago. Equal
            // dates keep updated.
            if (expire.compareTo(updated) < 0) {
                older = expire;
            } else {
                older = updated;
            }
            int count = loginHistoryDao.deleteOlderThanUpdatedByUserId(userId, older);
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("Deleted login_history count=" + count);
            }
        } catch (Exception e) {
            if (LOGGER.isErrorEnabled()) {
                LOGGER.error("Could not delete login_history. userId=" + userId + ",keepCount=" + keepCount, e);
            }
        }
    }

}
