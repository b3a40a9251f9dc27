/*
 * Saves and reads back the string name/value parameters of a job queue entry, with one
 * JobParameter row per entry. Parameters are written one at a time through the DAO and are read
 * back into a map keyed by name.
 */
package jp.co.cyrera.backlog.service.job.impl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.cyrera.backlog.dao.JobParameterDao;
import jp.co.cyrera.backlog.entity.JobParameter;
import jp.co.cyrera.backlog.service.job.JobParameterService;

/**
 * Implementation of {@link jp.co.cyrera.backlog.service.job.JobParameterService}.
 */
public class JobParameterServiceImpl implements JobParameterService {

    private JobParameterDao jobParameterDao;

    public void setJobParameterDao(JobParameterDao jobParameterDao) {
        this.jobParameterDao = jobParameterDao;
    }

    @Override
    public void insertFromMap(Long jobQueueId, Map<String, String> parameters) {
        // Each entry becomes a separate DAO insert tied to the same job queue id, and an empty map
        // inserts nothing.
        for (Map.Entry<String, String> entry : parameters.entrySet()) {
            JobParameter jobParameter = new JobParameter();
            jobParameter.setJobQueueId(jobQueueId);
            jobParameter.setName(entry.getKey());
            jobParameter.setValue(entry.getValue());
            jobParameterDao.insert(jobParameter);
        }
    }

    @Override
    public Map<String, String> getParametersAsMap(Long jobQueueId) {
        // If the DAO returns two rows with the same name, the later one in the list overwrites the
        // earlier in the map. No rows gives an empty map.
        Map<String, String> parameters = new HashMap<String, String>();
        List<JobParameter> jobParameters = jobParameterDao.findByJobQueueId(jobQueueId);
        for (JobParameter jobParameter : jobParameters) {
            parameters.put(jobParameter.getName(), jobParameter.getValue());
        }
        return parameters;
    }
}
