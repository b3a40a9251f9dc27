/*
 * Copies the JDBC driver jar named by jdbc_jar_path into the deployed application's WEB-INF/lib
 * through the inherited copyDriver. It does this only when the strategy for the selected database
 * reports that it does not bundle its own driver. In every case the job returns success.
 */
package jp.co.cyrera.peapatch.job.std.dbswitch;

import java.io.File;

import jp.co.cyrera.peapatch.IDisplay;
import jp.co.cyrera.peapatch.IInput;
import jp.co.cyrera.peapatch.PeapatchContext;
import jp.co.cyrera.peapatch.database.DataBaseStrategyFactory;
import jp.co.cyrera.peapatch.job.pro.JdbcDriverCopyJob;

/**
 * ドライバを同梱しないDBの場合、JDBCドライバをアプリのlibに配置する。
 */
public class JdbcDriverCopyToAppJob extends JdbcDriverCopyJob {


    public JdbcDriverCopyToAppJob(String success) {
        super(success);
    }

    @Override
    public String execute(IInput input, IDisplay display, PeapatchContext context) {
        if (!DataBaseStrategyFactory.create((String)context.get("database")).includeDriver()) {
            File jarFile = new File(context.get("jdbc_jar_path").toString());
            File appLibDir = new File(context.get("backlog_path")+ "/backlog/WEB-INF/lib/");
            copyDriver(jarFile,appLibDir,context);
        }
        return success;
    }

}
