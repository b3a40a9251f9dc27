/*
 * Wraps one dequeued job queue row together with its text and binary parameters so a running job
 * can read its id, name and parameters through the JobContext interface. The name and id are read
 * from the JobQueue on each call, and parameter lookups go straight to the maps supplied at
 * construction. Numeric getters parse the text parameters on demand. buildLogPrefix combines the
 * simple job name, the queue id and every text parameter into one log prefix.
 */
package jp.co.cyrera.backlog.job.impl;

import java.io.InputStream;
import java.util.Collections;
import java.util.Map;

import jp.co.cyrera.backlog.entity.JobQueue;
import jp.co.cyrera.backlog.job.JobContext;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;

public class JobContextImpl implements JobContext {
    
    private final JobQueue jobQueue;
    
    private final Map<String, String> parameters;
    
    private final Map<String, InputStream> blobParameters;

    /**
     * Both maps are kept as passed in, so the caller keeps ownership of the blob streams and
     * closes them.
     */
    public JobContextImpl(JobQueue jobQueue, Map<String, String> parameters,
            Map<String, InputStream> blobParameters) {
        super();
        this.jobQueue = jobQueue;
        this.parameters = parameters;
        this.blobParameters = blobParameters;
    }

    @Override
    public Long getJobQueueId() {
        return this.jobQueue.getId();
    }
    
    @Override
    public String getJobName() {
        return this.jobQueue.getJobName();
    }
    
    @Override
    public String getSimpleJobName() {
        String jobName = this.getJobName();
        // Takes the part after the last dot; for "a.b.MyJob" this gives "MyJob", while "MyJob"
        // with no dot gives an empty string and the full name is returned instead.
        String simpleJobName = StringUtils.substringAfterLast(jobName, ".");
        if (StringUtils.isEmpty(simpleJobName)) {
            return jobName;
        } else {
            return simpleJobName;
        }
    }
    
    @Override
    public Map<String, String> getParameters() {
        // Collections.unmodifiableMap throws NullPointerException on a null map, so a null
        // parameters map only fails here and in getParameter.
        return Collections.unmodifiableMap(this.parameters);
    }
    
    @Override
    public String getParameter(String name) {
        return this.parameters.get(name);
    }
    
    @Override
    public Integer getParameterAsInteger(String name) {
        String text = this.getParameter(name);
        if (text == null) {
            return null;
        }
        // A missing parameter gives null, but text that is not a valid int, such as "12a", throws
        // NumberFormatException to the job.
        return Integer.valueOf(text);
    }
    
    @Override
    public Long getParameterAsLong(String name) {
        String text = this.getParameter(name);
        if (text == null) {
            return null;
        }
        return Long.valueOf(text);
    }

    @Override
    public Map<String, InputStream> getBlobParameters() {
        return Collections.unmodifiableMap(this.blobParameters);
    }

    @Override
    public InputStream getBlobParameter(String name) {
        return this.blobParameters.get(name);
    }

    @Override
    public String buildLogPrefix() {
        // For queue 5 with parameter k=v and two blobs the result is "MyJob[jobQueueId=5,k=v,and 2
        // blob parameters]:"; text parameters appear in the map's own iteration order.
        StringBuilder builder = new StringBuilder();
        builder.append(this.getSimpleJobName());
        builder.append("[jobQueueId=");
        builder.append(this.getJobQueueId());
        if (MapUtils.isNotEmpty(this.parameters)) {
            for (Map.Entry<String, String> entry : this.parameters.entrySet()) {
                builder.append(",");
                builder.append(entry.getKey());
                builder.append("=");
                builder.append(entry.getValue());
            }
        }
        // Only the blob count is logged, because the values are streams.
        if (MapUtils.isNotEmpty(this.blobParameters)) {
            builder.append(",and ");
            builder.append(this.blobParameters.size());
            builder.append(" blob parameters");
        }
        builder.append("]:");
        return builder.toString();
    }
    
}
