/*
 * Writes the shell environment file at backlog_professional_env_path from values held in the
 * shared context. execute first works out the public domain and the internal http domain, leaving
 * out default ports, and stores backlogDomain back into the context. It then fills a map of
 * variable names to values and updates old JVM options. Finally it deletes any existing file and
 * writes one quoted NAME="value" line per entry. Every context key it reads must be present,
 * because each value is converted with toString. Any error while writing is logged and returns
 * ABORT.
 */
package jp.co.cyrera.peapatch.job.setting;

import java.io.File;
import java.io.FileWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import jp.co.cyrera.peapatch.IDisplay;
import jp.co.cyrera.peapatch.IInput;
import jp.co.cyrera.peapatch.PeapatchContext;
import jp.co.cyrera.peapatch.job.AbstractCommonJob;
import jp.co.cyrera.peapatch.util.FileUtils;
import jp.co.cyrera.peapatch.util.I18NUtils;
import jp.co.cyrera.peapatch.util.IOUtils;

public class CreateEnvFileJob extends AbstractCommonJob {

	public CreateEnvFileJob(String success) {
		super(success);
	}

	@Override
	public String execute(IInput input, IDisplay display, PeapatchContext context) {

		// Backlogドメイン
		// 標準のポート番号の場合は付与しない。
		String backlogDomain = context.get("host").toString();
		String scheme = context.get("scheme").toString();
		String port = context.get("port").toString();
		// Example: https on port 8443 gives "host:8443", while https on 443 or on an empty port
		// gives just "host".
		if (!isDefaultHttpPort(scheme, port)) {
			backlogDomain = backlogDomain + ":" + context.get("port");
		}
		context.put("backlogDomain", backlogDomain);

		// システム内部のドメイン
		// 標準のポート番号の場合は付与しない。
		String internalDomain = context.get("host").toString();
		// Internal traffic always uses plain http on httpPort. From here on, scheme and port
		// describe this internal endpoint, and the WebDAV port, git API port and API location
		// reuse them.
		scheme = "http";
		port = context.get("httpPort").toString();
		if (!isDefaultHttpPort(scheme, port)) {
			internalDomain = internalDomain + ":" + port;
		}

		// Backlog環境変数リスト
		Map<String, String> envList = new HashMap<String, String>();
		envList.put("BACKLOG_VERSION", context.get("versionNumber").toString());
		envList.put("BACKLOG_SCHEME", context.get("scheme").toString());
		envList.put("BACKLOG_DOMAIN", context.get("backlogDomain").toString());
		envList.put("BACKLOG_CONTEXT_PATH", context.get("contextPath").toString());
		envList.put("BACKLOG_SMTP_HOST", context.get("smtpHost").toString());
		envList.put("BACKLOG_IMAGE_HOME", context.get("BACKLOG_IMAGE_HOME").toString());
		envList.put("BACKLOG_LUCENE_INDEX_HOME", context.get("BACKLOG_LUCENE_INDEX_HOME").toString());
		envList.put("BACKLOG_PULL_REQUEST_ATTACHMENT_HOME", context.get("pullreqAttachHome").toString());
		envList.put("BACKLOG_DB_TYPE", context.get("database").toString());
		envList.put("BACKLOG_DB_HOST", context.get("database_host").toString());
		envList.put("BACKLOG_DB_PORT", context.get("database_port").toString());
		envList.put("BACKLOG_DB_USER", context.get("databaseUser").toString());
		envList.put("BACKLOG_DB_PASS", context.get("databasePassword").toString());
		// WebDAV
		String webdavHost = "localhost";
		String webdavPort = port;
		// port here is httpPort; if it is empty, WebDAV falls back to 80, and so does the git API
		// port, which reuses webdavPort.
		if ("".equals(webdavPort)) {
			webdavPort = "80";
		}
		envList.put("BACKLOG_WEBDAV_HOST", webdavHost);
		envList.put("BACKLOG_WEBDAV_PORT", webdavPort);
		envList.put("BACKLOG_BASE_REPOSITORY_PATH", context.get("BACKLOG_BASE_REPOSITORY_PATH").toString());
		envList.put("BACKLOG_BASE_WEBDAV_STORE_PATH", context.get("BACKLOG_BASE_WEBDAV_STORE_PATH").toString());
		// DB driver class
		envList.put("BACKLOG_DB_DRIVER_CLASS", context.get("databaseDriverClassName").toString());
		// DB URL
		envList.put("BACKLOG_DB_URL", context.get("databaseURL").toString());
		// DB DSN
		envList.put("BACKLOG_DSN", context.get("dbi_protocol").toString() + ":dbname=backlog;host=" + context.get("database_host").toString() + ";port="
						+ context.get("database_port").toString());
		envList.put("BACKLOG_LANG", context.get("lang").toString());
		envList.put("BACKLOG_TIMEZONE", context.get("timezone").toString());
		// Solr
		envList.put("BACKLOG_SOLR_HOST", context.get("solrHost").toString());
		// Git
		envList.put("BACKLOG_GIT_HOST", context.get("gitHost").toString());
		envList.put("BACKLOG_GIT_API_PORT", webdavPort);
		envList.put("BACKLOG_GIT_SSH_PORT", context.get("gitSshPort").toString());
		envList.put("BACKLOG_GIT_RPC_PORT", context.get("gitRpcPort").toString());
		// Catalina Options
		// 旧形式のJVM引数が含まれている場合、修正する。
		//   * JVM引数 PermSize を MetaspaceSize に変更
		//   * HeapDumpOnOutOfMemoryError がない場合は、末尾に +HeapDumpOnOutOfMemoryError を追記
		//   * HeapDumpPath がない場合は、末尾に -XX:HeapDumpPath=/opt/backlog/tomcat/logs を追記
		String catalinaOpts = context.get("catalinaOpts").toString();
		// Every occurrence is renamed, so "-XX:PermSize=128m -XX:MaxPermSize=256m" becomes
		// "-XX:MetaspaceSize=128m -XX:MaxMetaspaceSize=256m".
		if (catalinaOpts.indexOf("PermSize") >= 0) {
			catalinaOpts = catalinaOpts.replace("PermSize", "MetaspaceSize");
			log(context, Level.INFO, I18NUtils.i18n("value_of_BACKLOG_CATALINA_OPTS_has_been_changed", "PermSize", "MetaspaceSize"));
		}
		// Each missing option is appended after a space and logged, so a second run finds both
		// options and changes nothing.
		if (catalinaOpts.indexOf("-XX:+HeapDumpOnOutOfMemoryError") < 0) {
			catalinaOpts = catalinaOpts + " -XX:+HeapDumpOnOutOfMemoryError";
			log(context, Level.INFO, I18NUtils.i18n("value_of_BACKLOG_CATALINA_OPTS_has_been_appended", "HeapDumpOnOutOfMemoryError"));
		}
		if (catalinaOpts.indexOf("-XX:HeapDumpPath") < 0) {
			catalinaOpts = catalinaOpts + " -XX:HeapDumpPath=/opt/backlog/tomcat/logs";
			log(context, Level.INFO, I18NUtils.i18n("value_of_BACKLOG_CATALINA_OPTS_has_been_appended", "HeapDumpPath"));
		}
		envList.put("BACKLOG_CATALINA_OPTS", catalinaOpts);
		// Play framework
		envList.put("BACKLOG_API_PLAY_PORT", context.get("apiPlayPort").toString());
		// JVM引数の"-mem"は"-J-Xmx"と"-J-Xms"に変換する。
		String apiPlayOpts = context.get("apiPlayOpts").toString();
		apiPlayOpts = convertJVMArgumentsInApiPlayOpts(context, apiPlayOpts);
		envList.put("BACKLOG_API_PLAY_OPTS", apiPlayOpts);
		// $BACKLOG_SCHEME ではなく常にhttpで127.0.0.1を指定する
		String apiLocation;
		if (isDefaultHttpPort(scheme, port)) {
			apiLocation = scheme + "://127.0.0.1/backlog";
		} else {
			apiLocation = scheme + "://127.0.0.1:" + port + "/backlog";
		}
		envList.put("BACKLOG_API_LOCATION", apiLocation);
		envList.put("BACKLOG_API_GIT_SSHURLPATTERN", "ssh://git@" + context.get("host") + ":" + context.get("gitSshPort") + "/%s/%s.git");
		// This uses the public scheme and backlogDomain, so a non-default public port is kept; the
		// two %s placeholders are left in the text.
		envList.put("BACKLOG_API_GIT_HTTPURLPATTERN", context.get("scheme").toString() + "://" + backlogDomain + "/backlog/git/%s/%s.git");
		envList.put("BACKLOG_INTERNAL_DOMAIN", internalDomain);
		// BACKLOG_CORE_DB_URL
		String dbCoreUrl = context.get("databaseURL").toString();
		// Only for this exact driver class name, "&cacheServerConfiguration=true" is added after
		// the URL as an extra query parameter.
		if (context.get("databaseDriverClassName").toString().equals("com.mysql.jdbc.Driver")) {
			dbCoreUrl = dbCoreUrl + "&cacheServerConfiguration=true";
		}
		envList.put("BACKLOG_CORE_DB_URL", dbCoreUrl);
		// 通知メールアドレスフォーマット
		envList.put("BACKLOG_MAIL_NOTIFICATIONS_ADDRESS_FORMAT", context.get("mailNotificationsAddressFormat").toString());
		// ロケール
		envList.put("BACKLOG_LOCALE", context.get("locale").toString());
		// Tomcat AJPシークレット
		envList.put("BACKLOG_TOMCAT_AJP_SECRET", context.get("tomcatAjpSecret").toString());
		// LDAP over SSL 必須フラグ
		envList.put("BACKLOG_LDAPS_USING", context.get("ldapsUsing").toString());
		// LDAPS 接続ポート番号
		envList.put("BACKLOG_LDAPS_PORT", context.get("ldapsPort").toString());
		// LDAPS 証明書の検証設定
		envList.put("BACKLOG_LDAPS_VERIFY", context.get("ldapsVerify").toString());


		FileWriter writer = null;
		try {
			// ファイル書き込み
			File envFile = new File(context.get("backlog_professional_env_path").toString());
			// 作成ファイルが既存の場合、削除して作成する
			FileUtils.fDelete(envFile);
			writer = new FileWriter(envFile);
			writer.write("#!/bin/bash\n");
			writer.write("######################################################################\n");
			writer.write("#\n");
			writer.write("# Environment for Backlog\n");
			writer.write("#\n");
			writer.write("######################################################################\n");
			for (Map.Entry<String, String> env : envList.entrySet()) {
				// The backslash must be escaped first, or the backslashes added for quote, dollar
				// and backtick would be doubled again. For example, a$b"c is written as "a\$b\"c",
				// which the shell reads back as the literal text inside double quotes.
				writer.write(env.getKey() + "=\"" + env.getValue().replace("\\", "\\\\").replace("\"", "\\\"").replace("$", "\\$").replace("`", "\\`") + "\"\n");
			}
			writer.write("##### END ############################################################\n");

		} catch (Exception e) {
			log(context, Level.INFO, I18NUtils.i18n("unable_to_create_env_file"), e);
			// Any failure, including one during the delete, returns ABORT instead of throwing.
			return "ABORT";
		} finally {
			// The writer is closed on every path; it is still null if the FileWriter constructor
			// failed.
			IOUtils.close(writer);
		}

		return success;
	}

	/**
	 * API用playのJVM引数のうち、"-mem"を"-J-Xmx"と"-J-Xms"に変換する。
	 */
	private String convertJVMArgumentsInApiPlayOpts(PeapatchContext context, String apiPlayOpts) {
		// API用playのJVM引数に"-mem"が含まれない場合は、処理は不要なのですぐ返す
		if (apiPlayOpts.indexOf("-mem") < 0) {
			return apiPlayOpts;
		}

		// -memを -J-Xmx, -J-Xmsに変換する
		StringBuilder builder = new StringBuilder();
		// flag records that the previous token was -mem, so the next token is read as a size in
		// megabytes; a -mem at the very end is simply dropped.
		boolean flag = false;
		// The text is split on single spaces. For example, "-Dx=1 -mem 1024" becomes "-Dx=1
		// -J-Xms1024m -J-Xmx1024m", with the -mem token itself removed.
		for (String item : apiPlayOpts.split(" ")) {
			if (item.equals("-mem")) {
				flag = true;
			} else {
				if (flag) {
					if (builder.length() > 0) {
						builder.append(" ");
					}
					builder.append("-J-Xms" + item + "m -J-Xmx" + item + "m");
					flag = false;
				} else {
					if (builder.length() > 0) {
						builder.append(" ");
					}
					builder.append(item);
				}
			}
		}
		// This is logged whenever -mem was present, which is the only way to reach this point.
		log(context, Level.INFO, I18NUtils.i18n("value_of_BACKLOG_API_PLAY_OPTS_has_been_changed", "-mem", "-J-Xmx and -J-Xms"));
		return builder.toString();
	}

	/**
	 * schemeとportを見て標準のポートを使っているかを返す。
	 *
	 * @return 標準のポートの場合、true
	 */
	private boolean isDefaultHttpPort(String scheme, String port) {
		// An empty port counts as the default for both schemes; any scheme other than http or
		// https never does.
		return scheme.equals("http") && (port.equals("80") || port.equals(""))
						|| scheme.equals("https") && (port.equals("443") || port.equals(""));
	}
}
