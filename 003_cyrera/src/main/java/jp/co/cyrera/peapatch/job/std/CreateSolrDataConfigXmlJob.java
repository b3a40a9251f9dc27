/*
 * Rewrites the data import definitions of the issue and wiki Solr cores with the database details
 * from the context, skipping all work in DEV mode. Overriding getSolrHome places the Solr home
 * under the work path for any parent code that calls it.
 */
package jp.co.cyrera.peapatch.job.std;

import jp.co.cyrera.peapatch.IDisplay;
import jp.co.cyrera.peapatch.IInput;
import jp.co.cyrera.peapatch.PeapatchContext;
import jp.co.cyrera.peapatch.util.Environment;
import jp.co.cyrera.peapatch.util.Mode;

/* DBの種類によりデータインポートの定義ファイルを分ける */
public class CreateSolrDataConfigXmlJob extends jp.co.cyrera.peapatch.job.setting.CreateSolrDataConfigXmlJob {
	
	/**
	 * Constructor.
	 * 
	 * @param success the succeed purpose job code.
	 */
	public CreateSolrDataConfigXmlJob(String success) {
		super(success);
	}

	@Override
	public String execute(IInput input, IDisplay display, PeapatchContext context) {
		// DEV mode returns success without touching any file.
		if (Environment.mode == Mode.DEV) {
			return success;
		}

		copyAndReplaceDataBaseInfo("issue", context);
		copyAndReplaceDataBaseInfo("wiki", context);
		return success;
	}

	/*
	 * @see jp.co.cyrera.peapatch.job.setting.CreateSolrDataConfigXmlJob#getSolrHome(jp.co.cyrera.peapatch.PeapatchContext)
	 */
	@Override
	protected String getSolrHome(PeapatchContext context) {
		// Solrのホームを作業フォルダ下に指定
		return (String) context.get("work_path") + "/solr";
	}

}
