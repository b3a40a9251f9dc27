/*
 * Passes only when the Backlog Professional app's lib directory,
 * <backlog_professional_app_path>/backlog/WEB-INF/lib, exists as a directory. Otherwise it tells
 * the user to install Professional first and stops.
 */
package jp.co.cyrera.peapatch.job.pro;

import java.io.File;
import java.util.logging.Level;

import jp.co.cyrera.peapatch.IDisplay;
import jp.co.cyrera.peapatch.IInput;
import jp.co.cyrera.peapatch.PeapatchContext;
import jp.co.cyrera.peapatch.job.AbstractCommonJob;
import jp.co.cyrera.peapatch.util.I18NUtils;

/**
 * ProfessionalPathがあるかどうかをcheckする .
 * <p>
 * backlog_professional_app_path配下の backlog/WEB-INF/lib ディレクトリが存在していればsuccessに遷移し、<br>
 * なければ ABORT へ遷移し ユーザに先に Backlog Professional をインストールするように指示する
 */
public class CheckProfessionalPathJob extends AbstractCommonJob {

	/**
	 * コンストラクタ.
	 * 
	 * @param success
	 *            正常に終了したときの遷移先
	 */
	public CheckProfessionalPathJob(String success) {
		super(success);
	}

	@Override
	public String execute(IInput input, IDisplay display, PeapatchContext context) {
		// toString is called on backlog_professional_app_path, so that key must be set before this
		// runs.
		File file = new File(context.get("backlog_professional_app_path").toString() + "/backlog/WEB-INF/lib");
		if (file.exists() && file.isDirectory()) {
			return success;
		}
		display.print(I18NUtils.i18n("backlog_professional_is_not_installed_with_symbol"));
		display.print(I18NUtils.i18n("install_backlog_professional_first_and_then_set_up"));
		log(context, Level.INFO, "backlog path =" + file.getAbsolutePath());
		// The failure key is the fixed string "ABORT" rather than a value passed in as success is,
		// so the running flow needs a step with that key.
		return "ABORT";
	}
}
