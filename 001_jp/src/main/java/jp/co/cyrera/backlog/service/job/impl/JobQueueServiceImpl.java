/*
 * Manages job_queue rows: inserting and updating them, claiming waiting jobs by switching them to
 * processing, and deleting old rows by status. It can also queue a cleanup job whose parameters, a
 * status and an age in days, are stored through JobParameterService. The DAOs and the expiry days
 * come in through setters, while JobService is taken from BacklogCore's injector.
 */
package jp.co.cyrera.backlog.service.job.impl;

import backlog.domain.model.config.BacklogConfiguration;
import backlog.wrapper.JobService;

import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.cyrera.backlog.core.BacklogCore;
import jp.co.cyrera.backlog.dao.CommonDao;
import jp.co.cyrera.backlog.dao.JobQueueDao;
import jp.co.cyrera.backlog.entity.JobQueue;
import jp.co.cyrera.backlog.job.DeleteJobQueueJob;
import jp.co.cyrera.backlog.service.job.JobParameterService;
import jp.co.cyrera.backlog.service.job.JobQueueService;
import jp.co.cyrera.backlog.util.DateUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Implementation of {@link jp.co.cyrera.backlog.service.job.JobQueueService}.
 */
public class JobQueueServiceImpl implements JobQueueService {

    private Log LOGGER = LogFactory.getLog(JobQueueServiceImpl.class);

    private JobParameterService jobParameterService;

    private JobQueueDao jobQueueDao;

    private CommonDao commonDao;
    /**
     * Must be set before queueDeleteJobQueueJob runs, because its toString is called there.
     */
    private Integer daysToExpire;
    /**
     * These initializers run when the instance is constructed, so BacklogCore's injector must
     * already be available at that point.
     */
    private JobService jobService = BacklogCore.getInjector().getInstance(JobService.class);
    private BacklogConfiguration configuration = BacklogCore.getInjector().getInstance(BacklogConfiguration.class);


    public void setJobParameterService(JobParameterService jobParameterService) {
        this.jobParameterService = jobParameterService;
    }

    public void setJobQueueDao(JobQueueDao jobQueueDao) {
        this.jobQueueDao = jobQueueDao;
    }

    public void setCommonDao(CommonDao commonDao) {
        this.commonDao = commonDao;
    }

    public void setDaysToExpire(Integer daysToExpire) {
        this.daysToExpire = daysToExpire;
    }

    @Override
    public void insert(JobQueue jobQueue) {
        insertJobQueue(jobQueue);
    }

    private void insertJobQueue(JobQueue jobQueue) {
        jobQueueDao.insert(jobQueue);
    }

    @Override
    public int update(JobQueue jobQueue) {
        return jobQueueDao.update(jobQueue);
    }

    @Override
    public Collection<JobQueue> updateWaitingToProcessingFirstUpdated(String jobName, int limit) {
        // Each fetched WAITING row is set to PROCESSING and written back one at a time. The
        // returned list holds those same objects with their status already changed, and limit caps
        // how many are claimed.
        List<JobQueue> jobQueues = jobQueueDao.findFirstUpadtedByNameAndStatusForUpdate(jobName, JobQueue.Status.WAITING, limit);
        for (JobQueue jobQueue : jobQueues) {
            jobQueue.setStatus(JobQueue.Status.PROCESSING);
            jobQueueDao.update(jobQueue);
        }
        return jobQueues;
    }

    @Override
    public void deleteExpireds(Integer status, int daysToExpire, int deleteLimit) {
        Date current = commonDao.getNow();
        // The cutoff is the DAO's current time minus the parameter daysToExpire, which shadows the
        // field. For example, 7 gives a point seven days before now, and matching rows older than
        // that are deleted up to deleteLimit.
        Date expire = DateUtil.add(current, Calendar.DATE, -1 * daysToExpire);

        int count = jobQueueDao.deleteExpiredsByStatus(status, expire, deleteLimit);
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("Deleted job_queue count=" + count);
        }
    }

    @Override
    public void queueDeleteJobQueueJob() {
        JobQueue jobQueue = new JobQueue();
        jobQueue.setJobName(DeleteJobQueueJob.class.getName());
        // getId is read only after the insert, relying on the insert to fill in the entity's id so
        // the parameters can reference it.
        this.insert(jobQueue);
        Map<String, String> parameters = new HashMap<String, String>();
        // The delete job receives its settings as strings: the FINISHED_SUCCESS status and the
        // configured number of days.
        parameters.put("status", JobQueue.Status.FINISHED_SUCCESS.toString());
        parameters.put("daysToExpire", daysToExpire.toString());
        jobParameterService.insertFromMap(jobQueue.getId(), parameters);
    }

    @Override
    public void runIndexingTask() {
        // The indexing job is started before the un-indexing job.
        jobService.runIndexingIssueJob();
        jobService.runUnIndexingIssueJob();
    }
}
