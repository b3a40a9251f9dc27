/*
 * Copies the JDBC driver jar found at jdbc_jar_path into the lib directory of the issue and wiki
 * cores under work_path/solr, using the inherited copyDriver. Nothing is copied in DEV mode or
 * when the chosen database strategy bundles its driver; the job returns its success key in every
 * case.
 */
package jp.co.cyrera.peapatch.job.std;

import java.io.File;

import jp.co.cyrera.peapatch.IDisplay;
import jp.co.cyrera.peapatch.IInput;
import jp.co.cyrera.peapatch.PeapatchContext;
import jp.co.cyrera.peapatch.database.DataBaseStrategyFactory;
import jp.co.cyrera.peapatch.job.pro.JdbcDriverCopyJob;
import jp.co.cyrera.peapatch.util.Environment;
import jp.co.cyrera.peapatch.util.Mode;

/* Solrのlibフォルダにデータベースのドライバを格納 */
public class JdbcDriverCopyToSolrJob extends JdbcDriverCopyJob {
	
	/**
	 * コアライブラリ配置ディレクトリのテンプレートパスフォーマットです。
	 */
	private final static String TEMPLATE_PATH_SOLR_CORE_LIB = "/%s/lib/";

	/**
	 * コア名を列挙した配列です。
	 * FIXME Job間で定義を共有できる方がいいですが。
	 */
	private final static String[] SOLR_CORES = { "issue", "wiki" };

	/**
	 * Constructor.
	 * 
	 * @param success the succeed purpose job code.
	 */
	public JdbcDriverCopyToSolrJob(String success) {
		super(success);
	}

	@Override
	public String execute(IInput input, IDisplay display, PeapatchContext context) {
		if (Environment.mode == Mode.DEV) {
			return success;
		}

		if (!DataBaseStrategyFactory.create((String) context.get("database")).includeDriver()) {
			// jdbc_jar_path must be set in this branch, since toString on a missing value throws.
			File jarFile = new File(context.get("jdbc_jar_path").toString());
			
			// Solr のホームは作業フォルダの下
			String path = (String) context.get("work_path");
			String solrHome = path + "/solr";
			for (String core : SOLR_CORES) {
				// e.g. work_path /w gives /w/solr/issue/lib/ and /w/solr/wiki/lib/.
				File toDir = new File(solrHome + String.format(TEMPLATE_PATH_SOLR_CORE_LIB, core));
				copyDriver(jarFile, toDir, context);
			}
		}
		return success;
	}

}
