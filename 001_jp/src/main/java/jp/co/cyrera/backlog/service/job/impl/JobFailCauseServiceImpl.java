/*
 * Records a job failure cause through the DAO. A database failure is logged at error level instead
 * of being thrown, so the caller carries on either way.
 */
package jp.co.cyrera.backlog.service.job.impl;

import jp.co.cyrera.backlog.dao.JobFailCauseDao;
import jp.co.cyrera.backlog.entity.JobFailCause;
import jp.co.cyrera.backlog.service.job.JobFailCauseService;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.seasar.framework.exception.SQLRuntimeException;

/**
 * Implementation of {@link jp.co.cyrera.backlog.service.job.JobFailCauseService}.
 */
public class JobFailCauseServiceImpl implements JobFailCauseService {

    private static final Log LOGGER = LogFactory.getLog(JobFailCauseServiceImpl.class);

    private JobFailCauseDao jobFailCauseDao;

    public void setJobFailCauseDao(JobFailCauseDao jobFailCauseDao) {
        this.jobFailCauseDao = jobFailCauseDao;
    }

    @Override
    public void insert(JobFailCause jobFailCause) {
        try {
            // Only SQLRuntimeException is caught here, so any other runtime exception from the DAO
            // still reaches the caller.
            jobFailCauseDao.insert(jobFailCause);
        } catch (SQLRuntimeException ex) {
            // 呼び出し元には例外を伝えず、ログ出力のみとする
            if (LOGGER.isErrorEnabled()) {
                LOGGER.error(ex.getMessage(), ex);
            }
        }
    }
}
