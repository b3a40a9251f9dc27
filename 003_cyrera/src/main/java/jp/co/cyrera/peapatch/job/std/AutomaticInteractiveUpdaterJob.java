/*
 * Runs an unattended update of an existing installation as a chain of keyed jobs started at START,
 * each returning the key of the next. It checks that the install directory holds backlog.dicon and
 * env.properties under backlog/WEB-INF/classes, parses them into the shared context, asks only the
 * mail sender and LDAPS values, then shows the settings and prepares the JDBC driver the same way
 * as the installer. Both driver branches lead to loading the existing properties, which returns
 * the success key; a missing file or a failed extraction returns the abort key.
 */
package jp.co.cyrera.peapatch.job.std;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import jp.co.cyrera.peapatch.IDisplay;
import jp.co.cyrera.peapatch.IInput;
import jp.co.cyrera.peapatch.Job;
import jp.co.cyrera.peapatch.PeapatchContext;
import jp.co.cyrera.peapatch.database.DataBaseStrategyFactory;
import jp.co.cyrera.peapatch.job.AbstractJob;
import jp.co.cyrera.peapatch.job.DiconEnvParseJob;
import jp.co.cyrera.peapatch.job.interactive.AbstractAutomaticInteractiveJob;
import jp.co.cyrera.peapatch.job.setting.LoadBacklogPropertiesJob;
import jp.co.cyrera.peapatch.job.setting.StandardConfirmDisplayJob;
import jp.co.cyrera.peapatch.util.I18NUtils;
import jp.co.cyrera.peapatch.util.ZipUtils;

/* 自動対話的なアップデート処理 */
public class AutomaticInteractiveUpdaterJob extends AbstractAutomaticInteractiveJob {

	static String DICON_EXIST_CHECK = "DICON_EXIST_CHECK";

	static String ENV_EXIST_CHECK = "ENV_EXIST_CHECK";

	static String DICON_ENV_PARSE = "DICON_ENV_PARSE";

	static String CONFIRM_DISPLAY = "CONFIRM_DISPLAY";

	static String CONFIRM = "CONFIRM";
	
	static String INCLUDE_DRIVER_LOAD = "INCLUDE_DRIVER_LOAD";

	static String DRIVER_SEARCH = "DRIVER_SEARCH";

	static String LOAD_BACKLOG_PROPERTIES = "LOAD_BACKLOG_PROPERTIES";

	static String MAIL_NOTIFICATIONS_ADDRESS_FORMAT = "MAIL_NOTIFICATIONS_ADDRESS_FORMAT";

	static String LDAPS_USING = "LDAPS_USING";

	static String LDAPS_PORT = "LDAPS_PORT";
	
	/**
	 * Constructor.
	 * 
	 * @param success the succeed purpose job code.
	 * @param abort the abort code.
	 * @param jobName the job name.
	 */
	public AutomaticInteractiveUpdaterJob(String success, String abort, String jobName) {
		super(success, abort, jobName);
	}

	@Override
	protected Map<Object, Job> init() {
		
		Map<Object, Job> jobs = new HashMap<>();

		jobs.put(START, createDirectoryExistCheckJob(DICON_EXIST_CHECK, "backlog_path"));

		jobs.put(DICON_EXIST_CHECK, new AbstractJob() {
			@Override
			public String execute(IInput input, IDisplay display, PeapatchContext context) {
				// backlog_path must be in the context by this point, since toString on a missing
				// value throws.
				File dicon = new File(context.get("backlog_path").toString() + "/backlog/WEB-INF/classes/backlog.dicon");
				if (!dicon.exists()) {
					display.print("<!!> " + dicon.getAbsolutePath() + " が存在しません。\n");
					log(context, Level.WARNING, "{0} is not found.", dicon.getAbsolutePath());
					return AutomaticInteractiveUpdaterJob.this.abort;
				}
				return ENV_EXIST_CHECK;
			}
		});
		
		jobs.put(ENV_EXIST_CHECK, new AbstractJob() {
			@Override
			public String execute(IInput input, IDisplay display, PeapatchContext context) {
				// env.properties is checked only once backlog.dicon exists, so the first missing
				// file is the one reported.
				File env = new File(context.get("backlog_path").toString() + "/backlog/WEB-INF/classes/env.properties");
				if (!env.exists()) {
					display.print(I18NUtils.i18n("it_does_not_exist_with_symbol", env.getAbsolutePath()));
					log(context, Level.WARNING, "{0} is not found.", env.getAbsolutePath());
					return AutomaticInteractiveUpdaterJob.this.abort;
				}
				return DICON_ENV_PARSE;
			}
		});

		jobs.put(DICON_ENV_PARSE, new DiconEnvParseJob(MAIL_NOTIFICATIONS_ADDRESS_FORMAT, abort, abort) {
			@Override
			public String execute(IInput input, IDisplay display, PeapatchContext context) {
				// As in the installer's URL step, an httpPort present after parsing is mirrored
				// into tomcatHttpPort, which the confirmation screen prints; the parse job's
				// return value passes through unchanged.
				String ret = super.execute(input, display, context);
				if (context.get("httpPort") != null) {
					context.put("tomcatHttpPort", context.get("httpPort"));
				}
				return ret;
			}
		});

		// Accepts any value, empty included; this and the LDAPS answers are the only values asked
		// for, so every other value the confirmation prints must already be in the context from
		// earlier steps.
		jobs.put(MAIL_NOTIFICATIONS_ADDRESS_FORMAT, createJob(LDAPS_USING, "mailNotificationsAddressFormat", new Comparable<String>() {
			@Override
			public int compareTo(String o) {
				return 1;
			}
		}));

		jobs.put(LDAPS_USING, createOptBooleanCheckJob(LDAPS_PORT, "ldapsUsing"));

		jobs.put(LDAPS_PORT, createOptIntegerCheckJob(CONFIRM_DISPLAY, "ldapsPort"));

		jobs.put(CONFIRM_DISPLAY, new StandardConfirmDisplayJob(CONFIRM, jobName));

		jobs.put(CONFIRM, new AbstractJob() {
			@Override
			public String execute(IInput input, IDisplay display, PeapatchContext context) {
				// Same branch as the installer: settings are applied again, then a bundled driver
				// is extracted, otherwise a driver search runs from the working directory.
				DataBaseStrategyFactory.create((String) context.get("database")).setting(context);
				if (DataBaseStrategyFactory.create((String) context.get("database")).includeDriver()) {
					return INCLUDE_DRIVER_LOAD;
				} else {
					context.put("search_dir", System.getProperty("user.dir"));
					return DRIVER_SEARCH;
				}
			}
		});

		jobs.put(INCLUDE_DRIVER_LOAD, new AbstractJob() {
			@Override
			public String execute(IInput input, IDisplay display, PeapatchContext context) {
				String jar_path = (String) context.get("backlog_work_dir") + System.getProperty("file.separator") + context.get("jdbc_jar");
				try {
					ZipUtils.extracts(context.get("backlog_work_dir") + "/backlog.war", jar_path, "WEB-INF/lib/" + context.get("jdbc_jar"));
					// Unlike the installer, a successful extraction goes on to load the existing
					// properties rather than finishing.
					return LOAD_BACKLOG_PROPERTIES;
				} catch (Exception e) {
					display.print(e.getMessage());
					log(context, Level.WARNING, e.getMessage(), e);
					return AutomaticInteractiveUpdaterJob.this.abort;
				}
			}
		});

		// The search also continues to the properties step, so both branches join there.
		jobs.put(DRIVER_SEARCH, createJdbcDriverSearchNoRetryJob(LOAD_BACKLOG_PROPERTIES));

		jobs.put(LOAD_BACKLOG_PROPERTIES, new LoadBacklogPropertiesJob(success));

		return jobs;
	}

}
