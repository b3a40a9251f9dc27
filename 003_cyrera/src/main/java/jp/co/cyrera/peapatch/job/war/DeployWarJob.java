/*
 * Installs the generated application war and the search war into the server directory named by
 * backlog_path, then removes their previously expanded directories. For each war, deployWar first
 * renames an existing file to a timestamped .old backup, then moves the new file into place. A
 * failure in either move stops the job with ABORT. The application war is read from the working
 * directory under the name GenerateWarJob stored as tmp_war_name, and the search war comes from
 * backlog_work_dir. In DEV mode nothing is touched.
 */
package jp.co.cyrera.peapatch.job.war;

import java.io.File;
import java.util.Date;
import java.util.logging.Level;

import jp.co.cyrera.peapatch.IDisplay;
import jp.co.cyrera.peapatch.IInput;
import jp.co.cyrera.peapatch.PeapatchContext;
import jp.co.cyrera.peapatch.exception.PeaPatchFileException;
import jp.co.cyrera.peapatch.job.AbstractCommonJob;
import jp.co.cyrera.peapatch.util.DateUtils;
import jp.co.cyrera.peapatch.util.Environment;
import jp.co.cyrera.peapatch.util.FileUtils;
import jp.co.cyrera.peapatch.util.I18NUtils;
import jp.co.cyrera.peapatch.util.Mode;

public class DeployWarJob extends AbstractCommonJob {

    public DeployWarJob(String success) {
        super(success);
    }

    @Override
    public String execute(IInput input, IDisplay display, PeapatchContext context) {
        if (Environment.mode == Mode.DEV) {
            return this.success;
        }
        String path = (String) context.get("backlog_path");
        // An empty contextPath deploys as ROOT.war; any other value, e.g. app, becomes app.war
        // with the expanded directory app.
        String war_name = ((String) context.get("contextPath")).equalsIgnoreCase("") ? "ROOT"
                : (String) context.get("contextPath");
        // 作成したWarを配置する
        String tmpWarName = (String) context.get("tmp_war_name");
        if (!deployWar(path, war_name, "./" + tmpWarName, display, context)) {
            return "ABORT";
        }
        String solrWar = context.get("backlog_work_dir") + "/backlog-solr.war";
        if (!deployWar(path, "backlog-solr", solrWar, display, context)) {
            return "ABORT";
        }

        // 展開済みの古いアプリケーションディレクトリを削除する
        deleteOldDir(path + "/" + war_name, display, context);
        // Directory deletion runs only after both wars are in place, and its failures are reported
        // without aborting.
        deleteOldDir(path + "/backlog-solr", display, context);

        return this.success;
    }

    boolean deployWar(String path, String war_name, String srcPath, IDisplay display, PeapatchContext context) {
        // War File
        String warPath =  path + "/"+war_name+".war";
        File oldWar = new File(warPath);
        if (oldWar.exists()) {
            try {
                FileUtils
                        .move(oldWar,
                                new File(path + "/" + war_name + "_" + DateUtils.format(new Date(), "yyyyMMddHHmmss")
                                        + ".old"));
            } catch (PeaPatchFileException e) {
                // A PeaPatchFileException whose error code is 0 is ignored, so deployment goes on
                // to move the new war.
                if (e.getErrorCode() != 0) {
                    // エラーの場合は中断する
                    display.print(I18NUtils.i18n("unable_to_move_and_save_the_existing_application_file_with_symbol", warPath));
                    log(context, Level.INFO,
                            I18NUtils.i18n("error_moving_the_existing_war_file", warPath, path + "/" + war_name + "_"
                                    + DateUtils.format(new Date(), "yyyyMMddHHmmss")));
                    log(context, Level.INFO, "", e);
                    return false;
                }
            }
        }
        File newWar = new File(srcPath);
        try {
            FileUtils.move(newWar, new File(warPath));
        } catch (PeaPatchFileException e) {
            display.print(I18NUtils.i18n("unable_to_deploy_the_new_application_file"));
            log(context, Level.INFO, I18NUtils.i18n("error_moving_the_new_war_file", srcPath, warPath));
            log(context, Level.INFO, "", e);
            return false;
        }
        return true;
    }


    /**
     * Recursively deletes the expanded directory. As with the backup move, error code 0 stays
     * silent, while other codes are shown and logged but never stop the job.
     */
    void deleteOldDir(String dirPath, IDisplay display, PeapatchContext context) {
        try {
            FileUtils.rDelete(new File(dirPath));
        } catch (PeaPatchFileException e1) {
            if (e1.getErrorCode() != 0) {
                display.print(I18NUtils.i18n("unable_to_delete_application_directory_with_symbol", dirPath));
                log(context, Level.INFO, I18NUtils.i18n("the_existing_application_directory", e1.getMessage()));
            }
        }
    }

}
