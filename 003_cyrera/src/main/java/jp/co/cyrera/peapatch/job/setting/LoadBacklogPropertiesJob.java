/*
 * Reads the installed version from BaseAction.properties under the directory in the context key
 * "backlog_path" and stores it as "install_version". getPropertiesPath builds the file path and,
 * when "backlog_path" is absent, logs at SEVERE and throws PeaPatchException; a read error is
 * logged as WARNING and rethrown as PeaPatchException.
 */
package jp.co.cyrera.peapatch.job.setting;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.logging.Level;

import jp.co.cyrera.peapatch.IDisplay;
import jp.co.cyrera.peapatch.IInput;
import jp.co.cyrera.peapatch.PeapatchContext;
import jp.co.cyrera.peapatch.exception.PeaPatchException;
import jp.co.cyrera.peapatch.job.AbstractCommonJob;
import jp.co.cyrera.peapatch.util.IOUtils;

/**
 * Load Backlog Installation version info.
 *
 */
public class LoadBacklogPropertiesJob extends AbstractCommonJob {

	/**
	 * Constructor.
	 * @param success String
	 */
	public LoadBacklogPropertiesJob(final String success) {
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
		FileInputStream stream = null;

		try {
			Properties props = new Properties();
			stream = new FileInputStream(getPropertiesPath(context));
			props.load(stream);
			// The property "lbl.app.version" must be present, since the value is used directly
			// below.
			String version = (String) props.get("lbl.app.version");
			log(context, Level.CONFIG, "install backlog version {0}", version);
			// Keeps only the text after the first ":", trimmed: "Version: 2.5.0" gives "2.5.0";
			// with no colon, indexOf returns -1 and the whole value is kept, trimmed.
			context.put("install_version", version.substring(version.indexOf(":") + 1).trim());
		} catch (IOException ioe) {
			log(context, Level.WARNING, "install backlog properties file load error !!", ioe);
			throw new PeaPatchException("install backlog properties file load error !!", ioe);
		} finally {
			// Runs whether loading succeeded or threw; the stream is null if opening failed.
			IOUtils.close(stream);
		}
		return success;
	}

	/**
	 * Backlog Installation pathを取得
	 * @param context PeapatchContext
	 * @return Backlog Installation path
	 */
	protected String getPropertiesPath(final PeapatchContext context) {
		Object path = context.get("backlog_path");
		if (path == null) {
			log(context, Level.SEVERE, "backlog_path is not specified.");
			throw new PeaPatchException("backlog_path is not specified.");
		}
		// The fixed suffix points to the properties file inside the web application's classes
		// directory under the given path.
		return path.toString()
				+ "/backlog/WEB-INF/classes/jp/co/cyrera/backlog/webwork/BaseAction.properties";
	}
}
