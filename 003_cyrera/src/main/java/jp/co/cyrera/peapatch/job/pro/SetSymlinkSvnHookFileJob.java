/*
 * For every project directory under data/svn in the install root, replaces the pre-commit and
 * post-commit hooks with symbolic links to the shared scripts in svnHooksDir. The previous hook is
 * kept as <name>.bak.
 */
package jp.co.cyrera.peapatch.job.pro;

import java.io.File;
import java.io.FileFilter;

import jp.co.cyrera.peapatch.IDisplay;
import jp.co.cyrera.peapatch.IInput;
import jp.co.cyrera.peapatch.PeapatchContext;
import jp.co.cyrera.peapatch.job.AbstractCommonJob;
import jp.co.cyrera.peapatch.util.FileUtils;

public class SetSymlinkSvnHookFileJob extends AbstractCommonJob {

	static FileFilter directoryFilter = new FileFilter() {
		@Override
		public boolean accept(File pathname) {
			return pathname.isDirectory();
		}
	};

	private String svnHooksDir = "/opt/backlog/httpd/svn-hooks";

	/**
	 * Replaces the default shared hook directory; it only takes effect if called before execute.
	 */
	void setSvnHooksDir(String svnHooksDir) {
		this.svnHooksDir = svnHooksDir;
	}

	public SetSymlinkSvnHookFileJob(String success) {
		super(success);
	}

	@Override
	public String execute(IInput input, IDisplay display, PeapatchContext context) {
		File svnHome = new File(getSvnHome(context));
		for (File project : svnHome.listFiles(directoryFilter)) {
			createBackupAndSymlink(project, "pre-commit");
			createBackupAndSymlink(project, "post-commit");
		}
		return success;
	}

	String getSvnHome(PeapatchContext context) {
		return context.get("backlog_professional_path").toString() + "/data/svn";
	}

	void createBackupAndSymlink(File project, String target) {
		File hooksDir = new File(project, "hooks");
		File src = new File(hooksDir, target);
		File backup = new File(hooksDir, target + ".bak");
		File linkTarget = new File(svnHooksDir, target);
		// A hook that is already a symbolic link is left alone, so on a second run the backup from
		// the first run is not overwritten.
		if (FileUtils.isSymbolicLink(src))
			return;
		// The move frees the original hook path, where the link is then created.
		FileUtils.move(src, backup);
		FileUtils.createSymbolicLink(src, linkTarget);
	}
}
