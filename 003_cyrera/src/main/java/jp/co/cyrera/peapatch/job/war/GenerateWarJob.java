/*
 * Builds a new application war in the working directory from backlog_work_dir/backlog.war. Every
 * entry is copied as is, except that env.properties is rewritten from context values and any old
 * copy of the configured JDBC jar is dropped. The jar read from jdbc_jar_path is then appended as
 * WEB-INF/lib/<jdbc_jar>. The output name, backlog.war. plus a timestamp, is stored as
 * tmp_war_name for the deploy step. writeEnv is also used by subclasses that rewrite an installed
 * env.properties directly. Any failure returns ABORT, and DEV mode skips the job.
 */
package jp.co.cyrera.peapatch.job.war;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.logging.Level;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import jp.co.cyrera.peapatch.IDisplay;
import jp.co.cyrera.peapatch.IInput;
import jp.co.cyrera.peapatch.PeapatchContext;
import jp.co.cyrera.peapatch.job.AbstractDiconJob;
import jp.co.cyrera.peapatch.util.DateUtils;
import jp.co.cyrera.peapatch.util.Environment;
import jp.co.cyrera.peapatch.util.I18NUtils;
import jp.co.cyrera.peapatch.util.Mode;
import jp.co.cyrera.peapatch.util.PropertiesUtils;

public class GenerateWarJob extends AbstractDiconJob {
	public GenerateWarJob(String success) {
		super(success);
	}

	@Override
	public String execute(IInput input, IDisplay display, PeapatchContext context) {
		if (Environment.mode == Mode.DEV)
			return this.success;


		// env.propertiesとJDBCドライバを差し替えたwarを作成する
		String tmpWarName = "backlog.war." + DateUtils.format(new Date(), "yyyyMMddHHmmss");
		context.put("tmp_war_name", tmpWarName);

		File warfile = new File(context.get("backlog_work_dir") + "/backlog.war");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(tmpWarName));
				ZipFile zipFile = new ZipFile(warfile)) {
			// One > is printed each time the summed uncompressed entry sizes pass a fiftieth of
			// the war's byte length; e.g. a 5,000,000-byte war gives a threshold of 100,000.
			int level = (int) warfile.length() / 50;
			int total = 0;
			display.print(I18NUtils.i18n("deploying_war_file"));
			Enumeration entries = zipFile.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = (ZipEntry) entries.nextElement();
				total += entry.getSize();
				if (total > level) {
					display.print(">");
					total = 0;
				}
				// The name match ignores case, and the rewritten entry is written fresh rather
				// than copied byte for byte.
				if ("WEB-INF/classes/env.properties".equalsIgnoreCase(entry.getName())) {
					log(context, Level.INFO, "on env");
					try (InputStream stream = zipFile.getInputStream(entry);) {
						out.putNextEntry(new ZipEntry(entry.getName()));
						writeEnv(stream, out, context);
					}
				} else if (("WEB-INF/lib/" + context.get("jdbc_jar")).equalsIgnoreCase(entry.getName())) {
					// 同名のJDBCドライバは後で追加し直すため、ここではコピーしない
				
				} else {
					out.putNextEntry(new ZipEntry(entry.getName()));
					try (InputStream stream = zipFile.getInputStream(entry);) {
						int len;
						byte[] buffer = new byte[1024];
						while ((len = stream.read(buffer)) > 0) {
							out.write(buffer, 0, len);
						}
					}
				}
			}

			// 新しいJDBCなどを追加する。もし、既に環境にドライバーがあった時は入れ替える。
			out.putNextEntry(new ZipEntry("WEB-INF/lib/" + context.get("jdbc_jar")));
			// The new jar is always added, even when the original war held no entry of that name.
			File jarfile = new File((String) context.get("jdbc_jar_path"));
		
			try (
				FileInputStream is = new FileInputStream(jarfile);
			) {
				int len;
				byte[] buffer = new byte[1024];
				while ((len = is.read(buffer)) > 0) {
					out.write(buffer, 0, len);
				}
			}
			out.closeEntry();
		} catch (Exception e) {
			// Any I/O or zip failure, including a missing source war or jar, is logged and turns
			// into ABORT; any partly written output file is left where it is.
			log(context, Level.INFO, I18NUtils.i18n("unable_to_create_env_properties_file"), e);
			return "ABORT";
		}
		return this.success;
	}

	/**
	 * Emits only keys already present in the input. Each known key takes its value from a context
	 * entry, e.g. domain from backlogDomain and data.image from imageHome, while unknown keys keep
	 * their original value. A context key with no line in the input is never added.
	 */
	public void writeEnv(InputStream inputStream, OutputStream outputStream, PeapatchContext context) throws Exception {
		Properties original = PropertiesUtils.load(inputStream);
		Properties result = new Properties();
		// Properties extends Hashtable, so putting a null context value throws
		// NullPointerException, which the callers turn into ABORT.
		for (String key : original.stringPropertyNames()) {
			if (key.equals("scheme"))
				result.put("scheme", context.get("scheme"));
			else if (key.equals("domain"))
				result.put("domain", context.get("backlogDomain"));
			else if (key.equals("contextPath"))
				result.put("contextPath", context.get("contextPath"));
			else if (key.equals("smtpHost"))
				result.put("smtpHost", context.get("smtpHost"));
			else if (key.equals("data.image"))
				result.put("data.image", context.get("imageHome"));
			else if (key.equals("data.lucene"))
				result.put("data.lucene", context.get("luceneIndexHome"));
			else if (key.equals("db.driver"))
				result.put("db.driver", context.get("databaseDriverClassName"));
			else if (key.equals("db.url"))
				result.put("db.url", context.get("databaseURL").toString());
			else if (key.equals("db.user"))
				result.put("db.user", context.get("databaseUser"));
			else if (key.equals("db.password"))
				result.put("db.password", context.get("databasePassword"));
			else if (key.equals("solr.host"))
				result.put("solr.host", context.get("solrHost"));
			else if (key.equals("timezone"))
				result.put("timezone", context.get("timezone"));
			else if (key.equals("lang"))
				result.put("lang", context.get("lang"));
			else if (key.equals("core.db.url")) {
				// URL追加処理
				
				String driver = context.get("databaseDriverClassName").toString();
				String data = context.get("databaseURL").toString();
				if (driver.equals("com.mysql.jdbc.Driver"))
					data += "&cacheServerConfiguration=true";
				result.put("core.db.url", data);
			} else if (key.equals("mail.notificationsAddressFormat")) {
				result.put("mail.notificationsAddressFormat", context.get("mailNotificationsAddressFormat"));
			} else if (key.equals("ldaps.using")) {
				result.put("ldaps.using", context.get("ldapsUsing"));
			} else if (key.equals("ldaps.port")) {
				result.put("ldaps.port", context.get("ldapsPort"));
			} else
				result.put(key, original.getProperty(key));
		}
		// パスワードはログに出さない
		for (String key : result.stringPropertyNames()) {
			log(context, Level.INFO, "write env.properties name={0}, value={1}",
					new Object[] { key, key.equals("db.password") ? "********" : result.get(key) });
		}
		// Keys come out in hash-table order, so the rewritten file does not keep the original line
		// order or any comments.
		for (String key : result.stringPropertyNames()) {
			// Written as raw key=value lines in UTF-8 with only backslashes escaped, so a value
			// containing a newline is emitted as is.
			String line = key + "=" + result.getProperty(key).replace("\\", "\\\\") + "\n";
			outputStream.write(line.getBytes("UTF-8"));
		}
	}
}
