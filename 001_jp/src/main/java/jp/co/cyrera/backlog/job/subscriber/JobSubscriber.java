/*
 * Polls a job queue table for one job name and runs each dequeued entry on a pool of worker
 * threads. start builds a worker object pool, a fixed worker thread pool and a single scheduled
 * subscriber thread, all sized by maxWorkerSize, so the setters must be called before start. On
 * each poll the subscriber claims up to as many waiting queues as there are free workers, moving
 * them to processing, and hands each to a borrowed Worker. The worker records the start time,
 * loads text and blob parameters, calls the Job, then stores the success or failure status
 * together with a stack trace on failure. Finally it returns itself to the pool, which frees a
 * slot for the next poll.
 */
package jp.co.cyrera.backlog.job.subscriber;

import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.sql.DataSource;

import jp.co.cyrera.backlog.entity.JobFailCause;
import jp.co.cyrera.backlog.entity.JobQueue;
import jp.co.cyrera.backlog.job.Job;
import jp.co.cyrera.backlog.job.JobContext;
import jp.co.cyrera.backlog.job.impl.JobContextImpl;
import jp.co.cyrera.backlog.service.job.JobFailCauseService;
import jp.co.cyrera.backlog.service.job.JobParameterService;
import jp.co.cyrera.backlog.service.job.JobQueueService;
import jp.co.cyrera.backlog.util.ClockWrapper;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.ClassUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.pool.BasePoolableObjectFactory;
import org.apache.commons.pool.ObjectPool;
import org.apache.commons.pool.impl.StackObjectPool;

public class JobSubscriber {

    private static Log LOGGER = LogFactory.getLog(JobSubscriber.class);

    private DataSource dataSource;

    private String jobName;
    
    private JobQueueService jobQueueService;
    
    private JobParameterService jobParameterService;
    
    private JobFailCauseService jobFailCauseService;
    
    /**
     * Both polling delays and the termination timeout are in milliseconds.
     */
    private long pollingInitialDelay = 5000L;
    
    private long pollingDelay = 5000L;
    
    private long terminationTimeout = 60000L;
    
    /**
     * Bounds both the worker thread count and the number of queues claimed per poll.
     */
    private int maxWorkerSize = 10;
    
    private Job job;
    
    private ScheduledExecutorService subscriberExecutorService;
    
    private ObjectPool<Worker> workerPool;
    
    private ExecutorService workerExecutorService;

    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    public void setJobName(String jobName) {
        this.jobName = jobName;
    }

    public void setJobQueueService(JobQueueService jobQueueService) {
        this.jobQueueService = jobQueueService;
    }

    public void setJobParameterService(JobParameterService jobParameterService) {
        this.jobParameterService = jobParameterService;
    }

    public void setJobFailCauseService(JobFailCauseService jobFailCauseService) {
        this.jobFailCauseService = jobFailCauseService;
    }

    public void setPollingInitialDelay(long initialDelay) {
        this.pollingInitialDelay = initialDelay;
    }

    public void setPollingDelay(long pollingDelay) {
        this.pollingDelay = pollingDelay;
    }

    public void setTerminationTimeout(long terminationTimeout) {
        this.terminationTimeout = terminationTimeout;
    }

    public void setMaxWorkerSize(int maxWorkerSize) {
        this.maxWorkerSize = maxWorkerSize;
    }

    public void setJob(Job job) {
        this.job = job;
    }

    public void start() {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("starting " + this);
        }
        
        // Idle capacity and the initial capacity both equal maxWorkerSize; the pool's active count
        // is what the subscriber uses to decide how many queues to claim.
        this.workerPool = new StackObjectPool<Worker>(
                new WorkerFactory(), this.maxWorkerSize, this.maxWorkerSize);
        
        this.workerExecutorService = Executors.newFixedThreadPool(
                this.maxWorkerSize, new JobSubscriberThreadFactoryWrapper(
                        Executors.defaultThreadFactory(), "worker"));
        
        // A single subscriber thread means polls never overlap, so two polls cannot claim queues
        // against the same free-worker count.
        this.subscriberExecutorService = Executors.newSingleThreadScheduledExecutor(
                new JobSubscriberThreadFactoryWrapper(
                        Executors.defaultThreadFactory(), "subscriber"));

        Subscriber subscriber = new Subscriber();
        // The delay is measured from the end of one poll to the start of the next, so a slow
        // dequeue delays the following poll instead of stacking runs.
        this.subscriberExecutorService.scheduleWithFixedDelay(subscriber, 
                pollingInitialDelay, pollingDelay, TimeUnit.MILLISECONDS);
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("started " + this);
        }
    }

    public void shutdown() throws Exception {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("shutting down " + this);
        }

        // The pool is cleared and closed first, then workers are interrupted, and only after that
        // does the subscriber get an orderly shutdown.
        this.workerPool.clear();
        this.workerPool.close();

        // shutdownNow makes isShutdown true at once, so any poll that runs after this returns
        // early instead of submitting work.
        this.workerExecutorService.shutdownNow();
        
        this.subscriberExecutorService.shutdown();
        try {
            if (!this.subscriberExecutorService.awaitTermination(
                    terminationTimeout, TimeUnit.MILLISECONDS)) {
                this.subscriberExecutorService.shutdownNow();
                if (!this.subscriberExecutorService.awaitTermination(
                        terminationTimeout, TimeUnit.MILLISECONDS)) {
                    if (LOGGER.isErrorEnabled()) {
                       LOGGER.error("subscriberExecutorService did not terminate."); 
                    }
                }
            }
        } catch (InterruptedException ie) {
            this.subscriberExecutorService.shutdownNow();
        }
        
        // Worker threads were already told to stop above; this wait gives running jobs up to
        // terminationTimeout to finish before a second shutdownNow and wait.
        try {
            if (!this.workerExecutorService.awaitTermination(
                    terminationTimeout, TimeUnit.MILLISECONDS)) {
                this.workerExecutorService.shutdownNow();
                if (!this.workerExecutorService.awaitTermination(
                        terminationTimeout, TimeUnit.MILLISECONDS)) {
                    if (LOGGER.isErrorEnabled()) {
                        LOGGER.error("workerExecutorService did not terminate.");
                    }
                }
            }
        } catch (InterruptedException ie) {
            this.workerExecutorService.shutdownNow();
        }
        
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("shutdown " + this);
        }
    }

    @Override
    public String toString() {
        return "JobSubscriber [jobName=" + jobName + ", pollingInitialDelay="
                + pollingInitialDelay + ", pollingDelay=" + pollingDelay
                + ", terminationTimeout=" + terminationTimeout
                + ", maxWorkerSize=" + maxWorkerSize + "]";
    }
    
    /**
     * Hooks Worker state into the pool: borrowing activates a worker and returning passivates it.
     */
    private class WorkerFactory extends BasePoolableObjectFactory<Worker> {
        @Override
        public Worker makeObject() throws Exception {
            Worker worker = new Worker();    
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("created new worker");
            }
            return worker;
        }

        @Override
        public void activateObject(Worker worker) throws Exception {
            worker.activate();
        }

        @Override
        public void passivateObject(Worker worker) throws Exception {
            worker.passivate();
        }
    }
    
    private class Subscriber implements Runnable {

        @Override
        public void run() {
            
            if (workerExecutorService.isShutdown()) {
                // avoid rejected execution exception.
                return;
            }
            
            // Claims only as many queues as there are free workers; with maxWorkerSize 10 and 3
            // active workers, limit is 7.
            int limit = maxWorkerSize - workerPool.getNumActive();
            if (limit == 0) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("all workers are busy.");
                }
                return;
            }
            
            try {
                
                // The service is asked for at most limit waiting queues for this job name, which
                // it marks as processing before they are returned.
                Collection<JobQueue> jobQueues = jobQueueService.updateWaitingToProcessingFirstUpdated(jobName, limit);
                if (!CollectionUtils.isEmpty(jobQueues) && LOGGER.isInfoEnabled()) {
                    LOGGER.info("dequeued " + jobQueues.size() + " queues.");
                }
                for (JobQueue jobQueue : jobQueues) {
                    try {
                        // A borrow or submit failure is logged per queue, so one bad entry does
                        // not stop the rest; that queue keeps the processing status given above.
                        Worker worker = workerPool.borrowObject();
                        worker.initialize(jobQueue);
                        if (LOGGER.isInfoEnabled()) {
                            LOGGER.info("execute [" + jobQueue + "]");
                        }
                        // execute is called after initialize, so the worker thread sees the queue
                        // assigned here.
                        workerExecutorService.execute(worker);
                    } catch (Exception e) {
                        if (LOGGER.isErrorEnabled()) {
                            LOGGER.error(e.getMessage(), e);
                        }
                    }
                }
                
            } catch (Throwable t) {
                if (LOGGER.isErrorEnabled()) {
                    LOGGER.error(t.getMessage(), t);
                }
            }

        }
        
    }
    
    /**
     * Holds one claimed queue between initialize and passivate; the running flag guards against
     * one worker being handed out twice.
     */
    private class Worker implements Runnable {
        
        private JobQueue jobQueue;
        
        private boolean running = false;
        
        public void initialize(JobQueue jobQueue) {
            this.jobQueue = jobQueue;
        }
        
        /**
         * Activation fails with IllegalStateException if the worker was never passivated, which
         * would mean it was borrowed again while still running.
         */
        public void activate() {            
            if (this.running) {
                throw new IllegalStateException("worker is still running.");
            }
            this.running = true;
        }
        
        /**
         * Clearing the queue on return means a reused worker never keeps the previous job's
         * entity.
         */
        public void passivate() {
            this.jobQueue = null;
            this.running = false;
        }
        
        @Override
        public void run() {
            
            try {    
                
                // The start time is saved before parameters are loaded, so it is recorded even if
                // loading fails.
                this.jobQueue.setStarted(ClockWrapper.now());
                jobQueueService.update(jobQueue);
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("job started [" + this.jobQueue + "]");
                }
                
                // The session is created outside the inner try so the finally below can close it
                // after the job has read the blob streams.
                JobBlobParameterSession jobBlobParameterSession =
                        new JobBlobParameterSession(dataSource);
                try {     
                    
                    Map<String, String> parameters = jobParameterService.getParametersAsMap(this.jobQueue.getId());
                    
                    Map<String, InputStream> blobParameters = jobBlobParameterSession.getParametersAsMap(this.jobQueue.getId());
                    // With no blobs there is nothing to keep open, so the connection is released
                    // before the job runs instead of during the whole job.
                    if (blobParameters == null || blobParameters.isEmpty()) {
                        // must close the connection here, if blob parameters is empty.
                        jobBlobParameterSession.close();
                    }
                    
                    JobContext jobContext = new JobContextImpl(this.jobQueue, parameters, blobParameters);
                    
                    // Any Exception from the job or from parameter loading lands in the failure
                    // branch; an Error is only logged by the outer catch and the status is not
                    // updated.
                    job.exeute(jobContext);
                    
                    this.jobQueue.setStatus(JobQueue.Status.FINISHED_SUCCESS);
                    this.jobQueue.setFinished(ClockWrapper.now());
                    jobQueueService.update(this.jobQueue);
                    
                    if (LOGGER.isInfoEnabled()) {
                        LOGGER.info("job finished (success) [" + this.jobQueue + "]");
                    }
                    
                } catch (Exception e) {
                    
                    // The status is saved before the cause row is inserted, so the queue is marked
                    // failed even if that insert throws.
                    this.jobQueue.setStatus(JobQueue.Status.FINISHED_FAIL);
                    this.jobQueue.setFinished(ClockWrapper.now());
                    jobQueueService.update(this.jobQueue);
                    
                    // The full stack trace text of the exception is stored against the queue id as
                    // the failure cause.
                    JobFailCause jobFailCause = new JobFailCause();
                    jobFailCause.setJobQueueId(this.jobQueue.getId());
                    String traceString = Utils.toString(e);
                    jobFailCause.setCause(traceString);
                    jobFailCauseService.insert(jobFailCause);
                    
                    if (LOGGER.isErrorEnabled()) {
                        LOGGER.error("job finished (fail) [" + this.jobQueue + "]", e);
                    }
                } finally {
                    // The blob streams stay readable only until here, so a job must consume them
                    // inside exeute.
                    jobBlobParameterSession.close();
                }
                
            } catch (Throwable t) {
                if (LOGGER.isErrorEnabled())  {
                    LOGGER.error(t.getMessage(), t);
                }
            } finally {
                try {
                    // The worker is returned on every path, including errors, which keeps
                    // getNumActive accurate for the next limit calculation.
                    workerPool.returnObject(this);
                } catch (Exception e) {
                    if (LOGGER.isErrorEnabled()) {
                        LOGGER.error(e.getMessage(), e);
                    }
                }
            }
            
        }
        
    }

    private static class Utils {

        /**
         * Renders the full stack trace, including causes, into a string by printing it to an
         * in-memory writer.
         */
        private static String toString(Throwable t) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            t.printStackTrace(pw);
            pw.flush();
            sw.flush();
            StringBuffer buffer = sw.getBuffer();
            IOUtils.closeQuietly(pw);
            IOUtils.closeQuietly(sw);
            if (buffer == null) {
                return null;
            } else {
                return buffer.toString();
            }
        }
        
    }
    
    private class JobSubscriberThreadFactoryWrapper implements ThreadFactory {
        
        private final ThreadFactory wrappee;

        private final AtomicInteger threadNumber = new AtomicInteger(1);
        
        private final String namePrefix;
        
        JobSubscriberThreadFactoryWrapper(ThreadFactory wrappee, String type) {
            this.wrappee = wrappee;
            // Uses the last segment of the job name; for "a.b.MyJob" worker threads are named
            // "MyJob-worker-1", "MyJob-worker-2" and so on.
            namePrefix = ClassUtils.getShortClassName(jobName) + "-" + type + "-";
        }

        @Override
        public Thread newThread(Runnable r) {
            Thread thread = wrappee.newThread(r);
            // Each factory has its own counter, so worker and subscriber threads are numbered
            // separately, starting at 1.
            String name = namePrefix + threadNumber.getAndIncrement();
            thread.setName(name);
            return thread;
        }
        
    }
    
}
