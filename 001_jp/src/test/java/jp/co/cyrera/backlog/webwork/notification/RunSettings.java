package jp.co.cyrera.backlog.webwork.notification;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.util.Map;
import java.util.Properties;

/**
 * Settings of one test run: lines added to files of the settings folder (-Dbacklog.confDir) that the shared test start
 * makes, as soon as it names the folder and before the app reads it (env.properties, quartz.properties, ...).
 */
public class RunSettings {

	public static void add(Map<String, String> linesByFile) {
		Properties properties = new Properties() {
			private static final long serialVersionUID = 1L;

			@Override
			public synchronized Object setProperty(String key, String value) {
				if (key.equals("backlog.confDir")) {
					linesByFile.forEach((file, lines) -> {
						try (Writer out = new FileWriter(new File(value, file), true)) {
							out.write(lines);
						} catch (Exception e) {
							throw new IllegalStateException(e);
						}
					});
				}
				return super.setProperty(key, value);
			}
		};
		properties.putAll(System.getProperties());
		System.setProperties(properties);
	}
}
