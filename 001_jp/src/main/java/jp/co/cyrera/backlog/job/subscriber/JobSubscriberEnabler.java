/*
 * Decides whether the JobSubscriber is started and can override its settings from an optional
 * properties resource. start first loads the resource if it exists, letting its "enable" key
 * replace the enable flag and setting the other keys onto the subscriber with BeanUtils. It then
 * starts the subscriber only when enabled. shutdown checks the same flag, so it only shuts down a
 * subscriber that start would have started.
 */
package jp.co.cyrera.backlog.job.subscriber;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import jp.co.cyrera.backlog.util.io.Resource;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class JobSubscriberEnabler {

    private static final Log LOGGER = LogFactory.getLog(JobSubscriberEnabler.class);

    /**
     * May be replaced by the resource in start, and shutdown reads that final value.
     */
    private boolean enable;
    
    private Resource resource;
    
    private JobSubscriber jobSubscriber;

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public void setResource(Resource resource) {
        this.resource = resource;
    }

    public void setJobSubscriber(JobSubscriber jobSubscriber) {
        this.jobSubscriber = jobSubscriber;
    }

    public void start() throws IOException {
        
        // A missing resource is not an error; the injected enable flag and subscriber settings are
        // then used as they are.
        if (this.resource != null) {
            if (this.resource.exists() == false) {
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("not exists " + this.resource + ". properties will not overwrite.");
                }
            } else {
                this.processResource(this.resource);
            }
        }
        
        // The properties are applied before this call because the subscriber builds its pools from
        // its settings inside start.
        if (this.enable) {
            this.jobSubscriber.start();
        } else {
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("don't start " + this.jobSubscriber);
            }
        }
    }

    private void processResource(Resource resource) throws IOException {
        InputStream inputStream = resource.getInputStream();
        try {
            
            Properties properties = new Properties();
            properties.load(inputStream);
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("loaded " + resource + ".");
            }
            
            // Without an "enable" key the injected value stays in force.
            String enableProperty = properties.getProperty("enable");
            if (enableProperty == null) {
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("job subscriber enable:" + this.enable);
                }
            } else {
                // BooleanUtils accepts "true", "yes" and "on" in any case as true; any other text,
                // such as "1", turns the subscriber off.
                this.enable = BooleanUtils.toBoolean(enableProperty);
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("job subscriber enable:" + this.enable + " in " + resource);
                }
            }
            
            this.overwriteProperties(properties);
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("properties has overwritten.");
            }
            
        } finally {
            IOUtils.closeQuietly(inputStream);
        }
    }

    private void overwriteProperties(Properties properties) throws IOException {
        
        Map<String, String> map = new HashMap<String, String>();
        for (String propertyName : properties.stringPropertyNames()) {
            String value = properties.getProperty(propertyName);
            map.put(propertyName, value);
        }
        
        try {
            // Each key is matched to a JobSubscriber setter, so a file line such as
            // maxWorkerSize=5 calls setMaxWorkerSize(5).
            BeanUtils.populate(this.jobSubscriber, properties);
        } catch (IllegalAccessException e) {
            if (LOGGER.isWarnEnabled()) {
                LOGGER.warn("exception occured", e);
            }
            throw new IOException(e);
        } catch (InvocationTargetException e) {
            if (LOGGER.isWarnEnabled()) {
                LOGGER.warn("exception occured", e);
            }
            throw new IOException(e);
        }

    }

    public void shutdown() throws Exception {
        // With enable false start never created the executors, so calling shutdown on the
        // subscriber would fail on its null fields.
        if (this.enable) {
            this.jobSubscriber.shutdown();
        } else {
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("don't shutdown " + this.jobSubscriber);
            }
        }
    }
    
}
