/*
 * Prints, through localized messages, the settings that earlier steps stored in the shared
 * context, so they can be checked before the run goes on. The job asks nothing and decides
 * nothing: execute ends by returning the success key given to the constructor, so the following
 * step is fixed when the job is built.
 */
package jp.co.cyrera.peapatch.job.setting;

import jp.co.cyrera.peapatch.IDisplay;
import jp.co.cyrera.peapatch.IInput;
import jp.co.cyrera.peapatch.PeapatchContext;
import jp.co.cyrera.peapatch.job.AbstractCommonJob;
import jp.co.cyrera.peapatch.util.I18NUtils;
import jp.co.cyrera.peapatch.util.StringUtils;

/* 実行前の設定情報の確認 */
public class StandardConfirmDisplayJob extends AbstractCommonJob {
	
	/**
	 * Inserted into the heading and the install location lines; the installer and updater flows
	 * each pass their own job name here.
	 */
	private String jobName;

	public StandardConfirmDisplayJob(String success, String jobName) {
		super(success);
		this.jobName = jobName;
	}
	
	@Override
	public String execute(IInput input, IDisplay display, PeapatchContext context) {
		display.print(I18NUtils.i18n("performing_installation_with_the_following_setting", jobName));
		display.print(I18NUtils.i18n("setting_backlog_installation_location", jobName, context.get("backlog_path")));
		display.print(I18NUtils.i18n("setting_work_path", context.get("work_path")));
		display.print(I18NUtils.i18n("setting_backlog_url", context.get("scheme"), context.get("host"), context.get("port")));
		display.print(I18NUtils.i18n("setting_tomcat_http_port", context.get("tomcatHttpPort")));
		display.print(I18NUtils.i18n("setting_smtp_port", context.get("smtpHost")));
		// The sender address line appears only for a non-empty value, because the step that
		// collects it accepts any answer, blank included.
		if (StringUtils.isNotEmpty(context.get("mailNotificationsAddressFormat"))) {
			display.print(I18NUtils.i18n("sender_email_address_when_backlog_sendsemail", context.get("mailNotificationsAddressFormat")));
		}
		// LDAPS lines appear only when ldapsUsing reads "true" in any case, e.g. "TRUE" shows both
		// lines while "yes" or an empty value hides them.
		if (StringUtils.isNotEmpty(context.get("ldapsUsing")) && context.get("ldapsUsing").toString().equalsIgnoreCase("true")) {
			display.print(I18NUtils.i18n("setting_using_ldaps"));
			display.print(I18NUtils.i18n("setting_ldaps_port", context.get("ldapsPort")));
		}
		display.print(I18NUtils.i18n("setting_database", context.get("database")));
		display.print(I18NUtils.i18n("setting_database_host", context.get("database_host")));
		display.print(I18NUtils.i18n("setting_database_port", context.get("database_port")));
		display.print(I18NUtils.i18n("setting_database_user", context.get("databaseUser")));
		display.print(I18NUtils.i18n("setting_database_password", context.get("databasePassword")));
		return success;
	}

}
