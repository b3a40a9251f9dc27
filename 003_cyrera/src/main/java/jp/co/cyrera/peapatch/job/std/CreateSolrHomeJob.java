/*
 * Replaces the Solr home under work_path/solr with the copy bundled as solr-home.zip while keeping
 * each core's import state. For the issue and wiki cores, any existing lib and conf directories
 * are first renamed aside with a timestamped .old name; for each moved conf, the path of its old
 * dataimport.properties is paired with the same file in the new conf. After unzipping, each pair
 * is copied back, or a warning is logged if the old file was absent. DEV mode skips everything.
 */
package jp.co.cyrera.peapatch.job.std;

import java.io.File;
import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import jp.co.cyrera.peapatch.IDisplay;
import jp.co.cyrera.peapatch.IInput;
import jp.co.cyrera.peapatch.PeapatchContext;
import jp.co.cyrera.peapatch.job.AbstractCommonJob;
import jp.co.cyrera.peapatch.util.DateUtils;
import jp.co.cyrera.peapatch.util.Environment;
import jp.co.cyrera.peapatch.util.FileUtils;
import jp.co.cyrera.peapatch.util.I18NUtils;
import jp.co.cyrera.peapatch.util.Mode;
import jp.co.cyrera.peapatch.util.ZipUtils;

/**
 * 既存の Solr のホームを .old のサフィックスを付けてリネームし、 新しい Solr のホームを作成するJobです。
 * その後、旧Solr ホーム内の dataimport.properties を新しい Solr ホームにコピーします。
 *
 */
public class CreateSolrHomeJob extends AbstractCommonJob {
	
	/**
	 * 旧コアライブラリの退避処理を定義するテンプレートパスフォーマットです。
	 */
	private final static String PATH_SOLR_CORE_LIB = "/%s/lib/";

	/**
	 * 旧コアディレクトリの退避処理を定義するテンプレートパスフォーマットです。
	 */
	private final static String PATH_SOLR_CORE_CONF = "/%s/conf/";

	/**
	 * コア名を列挙した配列です。
	 */
	private final static String[] SOLR_CORES = { "issue", "wiki" };

	/**
	 * dataimport.propertiesのファイル名です。
	 */
	private final static String DATAIMPORT_PROPERTIES = "dataimport.properties";

	/**
	 * Constructor.
	 * 
	 * @param success the succeed purpose job code.
	 */
	public CreateSolrHomeJob(String success) {
		super(success);
	}

	/*
	 * @see jp.co.cyrera.peapatch.job.AbstractCommonJob#execute(jp.co.cyrera.peapatch.IInput, jp.co.cyrera.peapatch.IDisplay, jp.co.cyrera.peapatch.PeapatchContext)
	 */
	@Override
	public String execute(IInput input, IDisplay display, PeapatchContext context) {
		if (Environment.mode == Mode.DEV) {
			return success;
		}

		// Solrのホームを作業フォルダ下に指定
		String path = (String) context.get("work_path");
		String solrHome = path + "/solr";

		// 旧Solr ホーム内の dataimport.properties をコピーするため、一時的な退避先との紐付けを保持
		Map<File, File> forReverts = new HashMap<>();

		for (String core : SOLR_CORES) {
			// コアにjdbcドライバライブラリ=libフォルダがあればバックアップ
			moveDirectoryToTemporary(new File(solrHome + String.format(PATH_SOLR_CORE_LIB, core)));

			// コアにコア定義ディレクトリ=confフォルダがあればバックアップし、dataimport.properties を後でコピーするため一時退避と紐付けを保持
			File org = new File(solrHome + String.format(PATH_SOLR_CORE_CONF, core));
			File temporary = moveDirectoryToTemporary(org);
			if (temporary != null) {
				// Only conf directories that actually existed get an entry, so a first install
				// with no old home restores nothing.
				forReverts.put(new File(temporary.getPath(), DATAIMPORT_PROPERTIES), new File(org.getPath(), DATAIMPORT_PROPERTIES));
			}
		}

		// Solrのホームを作業フォルダ下に展開
		ClassLoader classLoader = getClass().getClassLoader();
		// The resource path is derived from this class's package, e.g.
		// jp/co/cyrera/peapatch/job/std/solr-home.zip.
		try (InputStream solrStream = classLoader.getResourceAsStream(CreateSolrHomeJob.class.getPackage().getName().replaceAll("\\.", "/") + "/solr-home.zip")) {
			ZipUtils.unzip(solrStream, solrHome, true);
		} catch (Exception e) {
			display.print(I18NUtils.i18n("unable_to_create_solr_directory_with_symbol"));
			log(context, Level.INFO, I18NUtils.i18n("unable_to_create_solr_directory", solrHome));
			log(context, Level.INFO, "", e);
			// A failed unzip returns the literal "ABORT" rather than a constructor-given key and
			// skips the restore, leaving the renamed .old directories in place.
			return "ABORT";
		}

		// 一時的な退避先から dataimport.properties を新しいホームへコピー
		forReverts.forEach((original, template) -> {
			// A moved conf without dataimport.properties only logs a warning; the run still
			// succeeds.
			if (!original.exists()) {
				log(context, Level.WARNING, I18NUtils.i18n("it_does_not_exist_so_unable_to_restore", original.getAbsolutePath(), template.getAbsolutePath()));
			} else {
				FileUtils.copy(original, template);
			}
		});

		return success;
	}

	/**
	 * 指定したディレクトリをリネームし、.oldのサフィックスを付けます。
	 * 
	 * @param dir the target directory.
	 * 
	 * @return 退避されたディレクトリ
	 */
	File moveDirectoryToTemporary(File dir) {
		// Moves dir to a sibling named <name>_<yyyyMMddHHmmss>.old, e.g. /w/solr/issue/conf/
		// becomes /w/solr/issue/conf_<timestamp>.old; returns null when dir is missing or not a
		// directory, which the caller treats as nothing to restore.
		if (dir.exists() && dir.isDirectory()) {
			File temporary = new File(dir.getParent(), dir.getName() + "_" + DateUtils.format(new Date(), "yyyyMMddHHmmss") + ".old");
			FileUtils.move(dir, temporary);

			return temporary;
		} else {
			return null;
		}
	}

}
