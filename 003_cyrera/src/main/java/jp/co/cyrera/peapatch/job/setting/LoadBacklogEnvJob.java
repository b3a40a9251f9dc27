/*
 * Reads the environment file named by the context key "backlog_professional_env_path" as Java
 * properties and copies every entry into the context with double quotes stripped. It then maps
 * selected BACKLOG_* keys onto the context names other jobs read, such as host, port, scheme and
 * the database settings, followed by the helper methods for Git, Tomcat, API, LDAPS and others.
 * Order matters, because later blocks overwrite earlier ones: BACKLOG_API_GIT_HTTPURLPATTERN
 * overrides the scheme, host and port taken from BACKLOG_SCHEME and BACKLOG_DOMAIN, and
 * BACKLOG_DB_TYPE overrides the database name guessed from the driver class. A missing file prints
 * and logs a message and returns "ABORT"; an I/O error while reading is logged and rethrown as
 * PeaPatchException.
 */
package jp.co.cyrera.peapatch.job.setting;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.logging.Level;

import jp.co.cyrera.peapatch.IDisplay;
import jp.co.cyrera.peapatch.IInput;
import jp.co.cyrera.peapatch.PeapatchContext;
import jp.co.cyrera.peapatch.exception.PeaPatchException;
import jp.co.cyrera.peapatch.job.AbstractCommonJob;
import jp.co.cyrera.peapatch.util.I18NUtils;
import jp.co.cyrera.peapatch.util.IOUtils;

/**
 * environmentファイルを読み込み、各コンテキストを設定する.
 */
public class LoadBacklogEnvJob extends AbstractCommonJob {

	/**
	 * Constructor.
	 * @param success String
	 */
	public LoadBacklogEnvJob(final String success) {
		super(success);
	}

	/**
	 * Execute
	 * @param input IInput
	 * @param display IDisplay
	 * @param context PeapatchContext
	 * @return Outcome
	 */
	@Override
	public String execute(final IInput input,
			final IDisplay display,
			final PeapatchContext context) {
		// Precondition: the path key must already be in the context, since its value is converted
		// with toString before the file is checked.
		File environment = new File(context.get("backlog_professional_env_path").toString());
		if (environment.exists() && environment.isFile()) {
			FileInputStream stream = null;
			try {
				Properties env = new Properties();
				stream = new FileInputStream(environment);
				env.load(stream);
				for (Map.Entry<Object, Object> entries : env.entrySet()) {
					// Every double quote in the value is removed, so "\"h:8080\"" becomes h:8080;
					// keys are stored unchanged, which is why the blocks below look up the raw
					// BACKLOG_* names.
					context.put(entries.getKey(), entries.getValue().toString().replace("\"", ""));
					// パスワード・シークレットの値はログに出さない
					String key = entries.getKey().toString();
					// The test is case-sensitive, so keys such as BACKLOG_DB_PASS or
					// BACKLOG_TOMCAT_AJP_SECRET are logged as ****, while the real value is still
					// stored in the context.
					boolean secret = key.contains("PASS") || key.contains("SECRET");
					log(context, Level.CONFIG, "env {0}={1}",
							new Object[]{entries.getKey(), secret ? "****" : entries.getValue()});
				}
			} catch (IOException ioe) {
				log(context, Level.WARNING, "env file load error !!", ioe);
				throw new PeaPatchException("env file load error !!", ioe);
			} finally {
				// Runs on both the success and the failure path; the stream is still null if
				// opening the file failed.
				IOUtils.close(stream);
			}

			if (context.get("BACKLOG_SCHEME") != null) {
				context.put("scheme", context.get("BACKLOG_SCHEME"));
			}

			if (context.get("BACKLOG_DOMAIN") != null) {
				// Example: "h:8443" gives host "h" and port "8443"; "h" alone gives port "". The
				// cast relies on the value stored above being a String.
				StringTokenizer st = new StringTokenizer((String)context.get("BACKLOG_DOMAIN"), ":");
				context.put("host", st.nextToken());
				context.put("port", st.hasMoreTokens() ? st.nextToken() : "");
			}

			if(context.get("BACKLOG_API_GIT_HTTPURLPATTERN") != null) {
					String urlpattern = context.get("BACKLOG_API_GIT_HTTPURLPATTERN").toString();
					context.put("scheme", urlpattern.substring(0, urlpattern.indexOf("://")));

					StringTokenizer st = new StringTokenizer(urlpattern.substring(urlpattern.indexOf("//") + 2), "/");
					st = new StringTokenizer(st.nextToken(), ":");
					context.put("host", st.nextToken());
					// Without an explicit port, an Integer 80 is stored for http and 443 for any
					// other scheme, not a String as in the other branches.
					context.put("port", st.hasMoreTokens() ? st.nextToken() :
							(context.get("scheme").toString().equalsIgnoreCase("http") ? 80 : 443));
			}

			// An explicit BACKLOG_GIT_API_PORT wins; otherwise httpPort is set only for the http
			// scheme, from "port" or 80 when it is empty, and stays unset for other schemes. This
			// branch needs "scheme" and "port" to exist in the context by now.
			if (context.get("BACKLOG_GIT_API_PORT") != null) {
				context.put("httpPort", context.get("BACKLOG_GIT_API_PORT").toString());
			} else if (context.get("scheme").toString().equalsIgnoreCase("http")) {
				context.put("httpPort",
						context.get("port").toString().isEmpty() ? 80 : context.get("port"));
			}

			if (context.get("BACKLOG_CONTEXT_PATH") != null) {
				context.put("contextPath", context.get("BACKLOG_CONTEXT_PATH").toString());
			}

			if (context.get("BACKLOG_SMTP_HOST") != null) {
				context.put("smtpHost", context.get("BACKLOG_SMTP_HOST"));
			}

			if (context.get("BACKLOG_DB_DRIVER_CLASS") != null) {
				context.put("databaseDriverClassName", context.get("BACKLOG_DB_DRIVER_CLASS"));
				// Only the exact class name "org.postgresql.Driver" maps to PostgreSQL and any
				// other driver maps to MySQL; BACKLOG_DB_TYPE below replaces this guess when
				// present.
				context.put("database",
						context.get("databaseDriverClassName").equals(
								"org.postgresql.Driver") ? "PostgreSQL" : "MySQL");
			}

			if (context.get("BACKLOG_DB_URL") != null) {
				context.put("databaseURL", context.get("BACKLOG_DB_URL"));
			}

			if (context.get("BACKLOG_DB_TYPE") != null) {
				context.put("database", context.get("BACKLOG_DB_TYPE").toString());
			}

			if (context.get("BACKLOG_DB_HOST") != null) {
				context.put("database_host", context.get("BACKLOG_DB_HOST").toString());
			}

			if (context.get("BACKLOG_DB_PORT") != null) {
				context.put("database_port", context.get("BACKLOG_DB_PORT").toString());
			}

			if (context.get("BACKLOG_DB_USER") != null) {
				context.put("databaseUser", context.get("BACKLOG_DB_USER").toString());
			}

			if (context.get("BACKLOG_DB_PASS") != null) {
				context.put("databasePassword", context.get("BACKLOG_DB_PASS").toString());
			}

			// The helpers run after the core mapping; loadLocale always writes "locale", while the
			// others write a key only when its BACKLOG_* source is present.
			loadLangTimezone(context);
			loadSolr(context);
			loadGit(context);
			loadTomcat(context);
			loadApi(context);
			loadPullRequest(context);
			loadMailNotificationsAddressFormat(context);
			loadLocale(context);
			loadTomcatAjpSecret(context);
			loadLdaps(context);

		} else {
			// The absolute path is printed so the user can see which location was checked before
			// the job aborts.
			display.print(I18NUtils.i18n("correct_env_file_does_not_exist_with_symbol",
					environment.getAbsolutePath()));
			log(context, Level.INFO, I18NUtils.i18n("correct_env_file_does_not_exist"));
			return "ABORT";
		}

		return success;
	}

	/**
	 * 言語・Timezoneを設定
	 * @param context PeapatchContext
	 */
	private final void loadLangTimezone(final PeapatchContext context) {
		// Replaces any "lang" or "timezone" already in the context with the values from the file.
		if (context.get("BACKLOG_LANG") != null) {
			context.put("lang", context.get("BACKLOG_LANG").toString());
		}
		if (context.get("BACKLOG_TIMEZONE") != null) {
			context.put("timezone", context.get("BACKLOG_TIMEZONE").toString());
		}
	}

	/**
	 * Solrの設定.
	 * @param context PeapatchContext
	 */
	private final void loadSolr(final PeapatchContext context) {
		if (context.containsKey("BACKLOG_SOLR_HOST")) {
			context.put("solrHost", context.get("BACKLOG_SOLR_HOST").toString());
		}
	}

	/**
	 * Git設定.
	 * @param context PeapatchContext
	 */
	private final void loadGit(final PeapatchContext context) {
		if (context.containsKey("BACKLOG_GIT_HOST")) {
			context.put("gitHost", context.get("BACKLOG_GIT_HOST"));
		}
		if (context.containsKey("BACKLOG_GIT_SSH_PORT")) {
			context.put("gitSshPort", context.get("BACKLOG_GIT_SSH_PORT"));
		}
		if (context.containsKey("BACKLOG_GIT_RPC_PORT")) {
			context.put("gitRpcPort", context.get("BACKLOG_GIT_RPC_PORT"));
		}
	}

	/**
	 * Tomcatの設定.
	 * @param context PeapatchContext
	 */
	private final void loadTomcat(final PeapatchContext context) {
		if (context.containsKey("BACKLOG_CATALINA_OPTS")) {
			context.put("catalinaOpts", context.get("BACKLOG_CATALINA_OPTS"));
		}
	}

	/**
	 * API関連の設定.
	 * @param context PeapatchContext
	 */
	private final void loadApi(final PeapatchContext context) {
		if (context.containsKey("BACKLOG_API_PLAY_PORT")) {
			context.put("apiPlayPort", context.get("BACKLOG_API_PLAY_PORT"));
		}
		if (context.containsKey("BACKLOG_API_PLAY_OPTS")) {
			context.put("apiPlayOpts", context.get("BACKLOG_API_PLAY_OPTS"));
		}
	}

	/**
	 * Pull Request関連の設定.
	 * @param context PeapatchContext
	 */
	private final void loadPullRequest(final PeapatchContext context) {
		if (context.containsKey("BACKLOG_PULL_REQUEST_ATTACHMENT_HOME")) {
			context.put("pullreqAttachHome", context.get("BACKLOG_PULL_REQUEST_ATTACHMENT_HOME"));
		}
	}

	/**
	 * MailNotificationsAddressFormat設定.
	 * @param context PeapatchContext
	 */
	private final void loadMailNotificationsAddressFormat(final PeapatchContext context) {
		if (context.get("BACKLOG_MAIL_NOTIFICATIONS_ADDRESS_FORMAT")
				!= null) {
			context.put("mailNotificationsAddressFormat",
					context.get("BACKLOG_MAIL_NOTIFICATIONS_ADDRESS_FORMAT"));
		}
	}

	/**
	 * ロケール設定.
	 * @param context PeapatchContext
	 */
	private final void loadLocale(final PeapatchContext context) {
		// Precedence: BACKLOG_LOCALE, then BACKLOG_LANG equal to "ja" (case-sensitive), then
		// English; it reads BACKLOG_LANG rather than "lang", so a language set elsewhere does not
		// affect this choice.
		if (context.get("BACKLOG_LOCALE")
				!= null) {
			context.put("locale",
					context.get("BACKLOG_LOCALE"));
		} else if (context.get("BACKLOG_LANG") != null
				&& context.get("BACKLOG_LANG").toString().equals("ja")) {
			context.put("locale",
					"ja_JP.UTF-8");
		} else {
			context.put("locale",
					"en_US.UTF-8");
		}
	}

	/**
	 * Tomcat AJPシークレットキー.
	 * @param context PeapatchContext
	 */
	private final void loadTomcatAjpSecret(final PeapatchContext context) {
		if (context.get("BACKLOG_TOMCAT_AJP_SECRET")
				!= null) {
			context.put("tomcatAjpSecret",
					context.get("BACKLOG_TOMCAT_AJP_SECRET"));
		}
	}

	/**
	 * LDAPSの設定.
	 * @param context PeapatchContext
	 */
	private final void loadLdaps(final PeapatchContext context) {
		// The LDAPS values are copied as loaded, with no parsing or range check.
		if (context.get("BACKLOG_LDAPS_USING")
				!= null) {
			context.put("ldapsUsing",
					context.get("BACKLOG_LDAPS_USING"));
		}
		if (context.get("BACKLOG_LDAPS_PORT")
				!= null) {
			context.put("ldapsPort",
					context.get("BACKLOG_LDAPS_PORT"));
		}
		if (context.get("BACKLOG_LDAPS_VERIFY")
				!= null) {
			context.put("ldapsVerify",
					context.get("BACKLOG_LDAPS_VERIFY"));
		}
	}
}
