/*
 * Schedules Quartz jobs that Seasar components declare as "quartz:job" meta definitions, turned on
 * and timed by a properties map. start uses the set resource if it exists, else the bundled
 * quartz.properties, else an empty map, then walks the container tree from its root. If no job was
 * scheduled, the scheduler is shut down and dropped. setContainer and setScheduler must be called
 * before start.
 */
package jp.co.cyrera.backlog.schedule;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import jp.co.cyrera.backlog.Backlog;
import jp.co.cyrera.backlog.util.io.Resource;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.quartz.Scheduler;
import org.seasar.framework.container.ComponentDef;
import org.seasar.framework.container.MetaDef;
import org.seasar.framework.container.S2Container;
import org.seasar.quartz.CronTrigger;
import org.seasar.quartz.MethodInvokingJobDetail;

public class BacklogQuartzConfigurer{

	private final static Log LOGGER = LogFactory.getLog(BacklogQuartzConfigurer.class);

	private final static Resource DEFAULT_RESOURCE = Backlog.getResource("quartz.properties");

	/**
	 * Counts the jobs scheduled so far and numbers each job detail and trigger, so names stay
	 * unique across the whole container tree.
	 */
	private int nextId = 0;

	private S2Container container;

	private Resource resource;

	private Scheduler scheduler;

	public void setContainer(S2Container container){

		this.container = container;

	}

	public void setResource(Resource resource){

		this.resource = resource;

	}

	public void setScheduler(Scheduler scheduler){

		this.scheduler = scheduler;

	}

	public void start() throws Exception{

		Map<String, String> configuration;

		if(resource != null && resource.exists()){

			configuration = loadConfiguration(resource);

		}else if(DEFAULT_RESOURCE.exists()){

			configuration = loadConfiguration(DEFAULT_RESOURCE);

		}else{

			if(LOGGER.isInfoEnabled()){

				LOGGER.info("not exists resource. nothing scheduled");

			}

			// An empty map holds no ".enable" key, so every job stays off and start then shuts the
			// scheduler down.
			configuration = Collections.emptyMap();

		}

		scheduleJobs(scheduler, container.getRoot(), configuration);

		if(nextId > 0){

			scheduler.start();

			LOGGER.info("started quartz scheduler");

		}else{

			scheduler.shutdown();

			// Cleared so that a later shutdown call skips a second scheduler shutdown.
			scheduler = null;

			LOGGER.info("shutdown quartz scheduler");

		}

	}

	public void shutdown() throws Exception{

		this.container = null;

		this.resource = null;

		if(scheduler != null){

			scheduler.shutdown();

			scheduler = null;

		}

		LOGGER.info("shutdown quartz scheduler");

	}

	private Map<String, String> loadConfiguration(Resource resource)throws IOException{

		Map<String, String> configuration = new HashMap<String, String>();

		InputStream inputStream = resource.getInputStream();

		try{

			Properties properties = new Properties();

			properties.load(inputStream);

			if(LOGGER.isInfoEnabled()){

				LOGGER.info("loaded " + resource + ".");

			}

			for(Map.Entry<Object, Object> entry : properties.entrySet()){

				configuration.put((String)entry.getKey(), (String)entry.getValue());

			}

		}finally{

			// Closes the stream whether or not loading fails; load errors still propagate as
			// IOException.
			IOUtils.closeQuietly(inputStream);

		}

		return configuration;

	}

	private void scheduleJobs(Scheduler scheduler, S2Container container, Map<String, String> configuration)throws Exception{

		for(int i = 0; i < container.getComponentDefSize(); i++){

			ComponentDef componentDef = container.getComponentDef(i);

			MetaDef[] metaDefs = componentDef.getMetaDefs("quartz:job");

			String componentName = componentDef.getComponentName();

			for(MetaDef metaDef : metaDefs){

				String methodName = (String)metaDef.getMetaDef("methodName").getValue();

				// Keys take the form componentName.methodName plus a suffix, such as ".enable" or
				// ".cronExpression".
				String configurationName = componentName + "." + methodName;

				String enableConfigurationName = configurationName + ".enable";

				// A missing key gives null, which BooleanUtils reads as false. A job therefore
				// runs only when its key says true, yes or on, in any letter case.
				boolean enable = BooleanUtils.toBoolean(configuration.get(enableConfigurationName));

				if(LOGGER.isInfoEnabled()){

					LOGGER.info(enableConfigurationName + " is " + enable);

				}

				if(enable == true){

					nextId++;

					MethodInvokingJobDetail methodInvokingJobDetail = new MethodInvokingJobDetail();

					methodInvokingJobDetail.setName("quartz:job:job-detail:" + nextId);

					methodInvokingJobDetail.setComponent(componentDef.getComponent());

					methodInvokingJobDetail.setMethodName(methodName);

					String cronExpressionConfigurationName = configurationName + ".cronExpression";

					String cronExpression;

					// A cron expression in the properties overrides the one in the component's
					// meta definition.
					if(configuration.containsKey(cronExpressionConfigurationName)){

						cronExpression = configuration.get(cronExpressionConfigurationName);

					}else{

						cronExpression = (String)metaDef.getMetaDef("cronExpression").getValue();

					}

					CronTrigger cronTrigger = new CronTrigger();

					cronTrigger.setName("quartz:job:trigger:" + nextId);

					cronTrigger.setCronExpression(cronExpression);

					scheduler.scheduleJob(methodInvokingJobDetail, cronTrigger);

					if(LOGGER.isInfoEnabled()){

						LOGGER.info(componentName + "#" + methodName + " has scheduled (" + cronExpression + ")");

					}

				}

			}

		}

		// Recurses depth-first into child containers after this container's own components.
		for(int i = 0; i < container.getChildSize(); i++){

			scheduleJobs(scheduler, container.getChild(i), configuration);

		}

	}

}
