/*
 * Writes the application and search wars, bundled as classpath resources, into backlog_work_dir.
 * It then reads the application's version from a properties file inside the extracted application
 * war and stores it in the context as version and versionNumber for later jobs. A missing resource
 * or an unreadable version stops the installation: the job prints a message, logs a warning and
 * returns null. In DEV mode no file is written and a fixed version is stored instead.
 */
package jp.co.cyrera.peapatch.job.war;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import jp.co.cyrera.peapatch.IDisplay;
import jp.co.cyrera.peapatch.IInput;
import jp.co.cyrera.peapatch.PeapatchContext;
import jp.co.cyrera.peapatch.job.AbstractCommonJob;
import jp.co.cyrera.peapatch.util.Environment;
import jp.co.cyrera.peapatch.util.I18NUtils;
import jp.co.cyrera.peapatch.util.IOUtils;
import jp.co.cyrera.peapatch.util.Mode;
import jp.co.cyrera.peapatch.util.StringUtils;
import jp.co.cyrera.peapatch.util.ZipUtils;

public class ExtractWarJob extends AbstractCommonJob {
	
	private String name;
	private String jobName;

	public ExtractWarJob(String success,String name,String jobName) {
		super(success);
		this.name = name;
		this.jobName=jobName;
	}

	@Override
	public String execute(IInput input, IDisplay display, PeapatchContext context) {
		if (Environment.mode.equals(Mode.DEV)) {
			String devMoveVersion = "1.12.2";
			context.put("version", devMoveVersion);
			// With no colon in the string, indexOf gives -1, so substring starts at 0 and
			// versionNumber equals the whole version.
			context.put("versionNumber", devMoveVersion.substring(devMoveVersion.indexOf(":") + 1).trim());
			return this.success;
		}

		String workPath = context.get("backlog_work_dir").toString();

		ClassLoader classLoader = this.getClass().getClassLoader();
		InputStream warStream = classLoader.getResourceAsStream("jp/co/cyrera/peapatch/war/backlog.war");
		InputStream solrStream = classLoader.getResourceAsStream("jp/co/cyrera/peapatch/war/backlog-solr.war");
		// Both streams are closed here because extractWar, which would otherwise close them, is
		// never reached on this path.
		if (warStream == null || solrStream == null) {
			IOUtils.close(warStream);
			IOUtils.close(solrStream);
			display.print(I18NUtils.i18n("incorrect_one_was_used", this.name));
			display.print(I18NUtils.i18n("stopping_backlog_install_with_symbol",this.jobName));
			log(context, Level.WARNING,I18NUtils.i18n("it_is_invalid",this.name));
			return null;
		}

		display.print(I18NUtils.i18n("launching_backlog_please_wait",this.name));

		// 展開
		display.print(I18NUtils.i18n("checking_backlog_war_this_process_may_take_several_minutes"));

		extractWar(warStream, workPath + "/backlog.war", display);
		display.print(I18NUtils.i18n("checking_backlogsolr_war_this_process_may_take_several_minutes"));
		extractWar(solrStream, workPath + "/backlog-solr.war", display);
		
		File file = new File(workPath + "/backlog.war");

		
		
		// If the extracted war is absent or is a directory, no version is read and the job still
		// returns success.
		if (file.exists() && !file.isDirectory()) {
			String version = null;
			try (ZipFile war = new ZipFile(file)) {
				Properties properties = new Properties();
				ZipEntry entry = war.getEntry("WEB-INF/classes/jp/co/cyrera/backlog/webwork/BaseAction.properties");
				if (entry != null) {
					properties.load(war.getInputStream(entry));
				}
				// When the entry is missing the properties stay empty, so version is null and the
				// check below stops the job.
				version = (String) properties.get("lbl.app.version");
			} catch (IOException e) {
				log(context, Level.WARNING, "backlog.war load error !!",e);
			}
			if (StringUtils.isEmpty(version)) {
				display.print(I18NUtils.i18n("incorrect_backlog_war_was_specified"));
				display.print(I18NUtils.i18n("stopping_backlog_install_with_symbol"));
				log(context, Level.WARNING,I18NUtils.i18n("it_is_invalid","backlog.war"));
				
				return null;
			}
			context.put("version", version);
			// versionNumber keeps what follows the first colon, trimmed; e.g. "ver : 2.0" yields
			// "2.0".
			context.put("versionNumber", version.substring(version.indexOf(":") + 1).trim());

		}

		return this.success;
	}


	/**
	 * The stream is closed in finally, so it is released even if ZipUtils.extracts throws.
	 */
	void extractWar(InputStream warStream, String extractPath, IDisplay display) {
		try {
			ZipUtils.extracts(warStream, extractPath);

		} finally {
			IOUtils.close(warStream);
		}
	}

}
