/*
 * Creates a fresh scratch directory under the JVM temp directory and stores its path in the
 * context as "backlog_work_dir". Later jobs resolve the JDBC jar path from it, and destroy removes
 * it.
 */
package jp.co.cyrera.peapatch.job;

import java.io.File;
import java.util.Date;
import java.util.logging.Level;

import jp.co.cyrera.peapatch.IDisplay;
import jp.co.cyrera.peapatch.IInput;
import jp.co.cyrera.peapatch.PeapatchContext;
import jp.co.cyrera.peapatch.util.DateUtils;
import jp.co.cyrera.peapatch.util.FileUtils;

public class StartJob extends AbstractCommonJob {

	public StartJob(String success) {
      super(success);
  }

  @Override
  public void destroy(PeapatchContext context) {
      // Recursive delete is needed because deleteOnExit only removes a directory that is empty.
      FileUtils.rDelete(new File((String)context.get("backlog_work_dir")));
  }

  @Override
  public String execute(IInput input, IDisplay display, PeapatchContext context) {
      String tmpDir = System.getProperty("java.io.tmpdir");
      String separator = System.getProperty("file.separator");
      String workPath = tmpDir + separator + "backlog_work_dir_" + DateUtils.format(new Date(), "yyyyMMddHHmmss");
      log(context, Level.CONFIG, "backlog_work_dir : " + workPath);
      context.put("backlog_work_dir", workPath);

      File workDir = new File(workPath);
      if (workDir.exists()) {
          // A run in the same second produces the same 14-digit timestamp name, so leftovers are
          // cleared before mkdir.
          FileUtils.rDelete(workDir);
      }
      workDir.mkdir();
      workDir.deleteOnExit();

      return success;
  }
}
