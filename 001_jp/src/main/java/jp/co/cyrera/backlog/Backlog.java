/*
 * Static holder for Backlog configuration, set up once by the static initializer. That block reads
 * the backlog.confDir system property as the system directory and fixes the user directory under
 * user.home. It then loads env.properties from the first place that has it: system directory, then
 * user directory, then the classpath. getEnvProperty reads the loaded table and falls back to an
 * OS environment variable, then to an empty string; the typed and mode helpers all build on it.
 * getResource and getProperties use the same three-step lookup for other files. overwriteProperty
 * and removeProperty change the shared table that every later lookup reads.
 */
package jp.co.cyrera.backlog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import jp.co.cyrera.backlog.util.io.ClassPathResource;
import jp.co.cyrera.backlog.util.io.FileSystemResource;
import jp.co.cyrera.backlog.util.io.Resource;
import jp.co.cyrera.loom.core.IORuntimeException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Backlog Application
 * 
 */
public class Backlog {
	
	/**
	 * Backlog設定ファイル格納ディレクトリ指定に使用するシステムプロパティ名
	 */
	public static final String CONF_DIR_PROPERTY_NAME = "backlog.confDir";
	
	private static final Log LOGGER = LogFactory.getLog(Backlog.class);
	
	/**
	 * 環境設定ファイルのファイル名
	 */
	private static final String ENV_FILE_NAME = "env.properties";
	
	/**
	 * 環境設定の変数を保有するプロパティ
	 */
	private static final Properties ENV_PROPERTIES = new Properties();
	
	/**
	 * システム側の設定ファイル格納ディレクトリ
	 */
	private static File systemConfDir = null;
	
	/**
	 * ユーザー側の設定ファイル格納ディレクトリ
	 */
	private static File userConfDir = null;
	
	static {
		// 初期化はシステムプロパティよりディレクトリを判定する
		String path = System.getProperty(CONF_DIR_PROPERTY_NAME);
		File dir = null;
		// With no property set, systemConfDir stays null and every lookup below starts at the user
		// directory.
		if (path != null) {
			// ディレクトリパスが指定されている場合はそのディレクトリが存在することをチェックする
			dir = new File(path);
			if (!dir.exists()) {
				// Throwing inside the static initializer makes class initialization fail, so any
				// later use of Backlog fails as well.
				throw new RuntimeException("backlog.confDir not exists: " + path);
			} else if (!dir.isDirectory()) {
				throw new RuntimeException("backlog.confDir is not directory: " + path);
			}
			
			systemConfDir = dir;
		} else if (LOGGER.isInfoEnabled()) {
			LOGGER.info(CONF_DIR_PROPERTY_NAME + " is NOT specified");
		}
		
		// ユーザー側ディレクトリは ${user.home}/backlog とする
		userConfDir = new File(System.getProperty("user.home"), "/backlog");
		
		if (LOGGER.isInfoEnabled()) {
			LOGGER.info("Initialized Backlog [systemConfDir="
				+ systemConfDir + ",userConfDir=" + userConfDir + "]");
		}
		
		// env プロパティの読み込み
		// 読み込み優先順位 システム => ユーザー => クラスパス
		InputStream is = null;
		try {
			Resource resource = null;
			
			if (systemConfDir != null) {
				resource = new FileSystemResource(new File(systemConfDir, ENV_FILE_NAME));
				// A system-side file that does not exist is dropped so the user directory is tried
				// next.
				if (!resource.exists()) {
					// 存在しない場合はnull
					resource = null;
				}
			}
			if (resource == null) {
				resource = new FileSystemResource(new File(userConfDir, ENV_FILE_NAME));
				if (!resource.exists()) {
					// 存在しない場合はnull
					resource = null;
				}
			}
			// The classpath is the last choice, and it is used without an existence check.
			if (resource == null) {
				// クラスパスから読み込む
				resource = new ClassPathResource(ENV_FILE_NAME);
			}
			is = resource.getInputStream();
			ENV_PROPERTIES.load(is);
		} catch (IOException e) {
			LOGGER.fatal("Failed to load " + ENV_FILE_NAME, e);
			// An IOException while loading is logged as fatal and rethrown unchecked, which also
			// makes class initialization fail.
			throw new IORuntimeException(e);
		} finally {
			// closeQuietly is given null when getInputStream never returned, and the finally block
			// still runs.
			IOUtils.closeQuietly(is);
		}
	}
	
	/**
	 * 環境定義プロパティファイルから指定されたキーに対する値を取得する
	 * 指定されたキーより存在しない場合にはオペレーティングシステム環境値を参照する
	 * オペレーティングシステムから値を取得する場合キーの指定方法に一定の命名規則が存在する
	 * <ul>
	 * <li>接頭辞として BACKLOG_ を付加する</li>
	 * <li>キーに"."が含まれる場合は"_"にする</li>
	 * <li>大文字小文字の場合大文字に変換する</li>
	 * <li>上記の場合"_"を先頭に付加する</li>
	 * </ul>
	 * @param key キー
	 * @return 指定されたキーに対する値
	 */
	public static final String getEnvProperty(String key) {
		// A key in env.properties always wins. The environment, for example BACKLOG_DATA_MODE for
		// key data.mode, is read only when that key is missing.
		String value = ENV_PROPERTIES.getProperty(key);
		if (value == null) {
			String envKey = buildEnvironmentValueKey(key);
			LOGGER.debug("env property [" + key + "] is null, trying to find environment value [" + envKey + "]");
			// 存在しない場合環境値を参照する
			value = System.getenv(envKey);
			if (value == null) {
				// 環境値に設定されていない場合空文字列
				LOGGER.warn("Cannot find env property [" + key + "], set to empty string \"\"");
				// A key found in neither place yields "" rather than null. getEnvPropertyAsInt
				// then throws NumberFormatException, while getEnvPropertyAsBoolean returns false.
				value = "";
			}
		}
		if (LOGGER.isDebugEnabled()) {
			// Values, including any secrets held in the table, are written to the debug log.
			LOGGER.debug("Backlog.getEnvProperty [" + key + "=" + value + "]");
		}
		return value;
	}
	
	/**
	 * 環境定義プロパティファイルから指定されたキーに対する値をint型として取得する
	 * @param key
	 * @return 指定されたキーに対する値をint型として取得
	 */
	public static final int getEnvPropertyAsInt(String key) {
		return Integer.parseInt(getEnvProperty(key));
	}
	
	/**
	 * 環境定義プロパティファイルから指定されたキーに対する値をboolean型として取得する
	 * @param key
	 * @return 指定されたキーに対する値をboolean型として取得
	 */
	public static final boolean getEnvPropertyAsBoolean(String key) {
		return Boolean.parseBoolean(getEnvProperty(key));
	}
	
	/**
	 * 指定された項目に対する永続化ファイル格納ディレクトリパスを返す
	 * <p>指定された項目は環境設定プロパティ data.[name] より取得される</p>
	 * <p>「data.mode」プロパティが「develop」の場合は開発モードであるとして、
	 * 「System.getProperty("user.home")」を親に持つファイルのパスを絶対パスに変換して返す</p>
	 * <p>例) user.home=/home/username<br>
	 * data.dummy=backlog/dummy として
	 * getDataPath("dummy") により /home/username/backlog/dummy を返す</p>
	 * <p>本番環境の場合は指定された項目に対応するプロパティの値をそのまま返す</p>
	 * @param name 項目名
	 * @return 項目に対応する永続化ファイル格納ディレクトリ
	 */
	public static final String getDataPath(String name) {
		String path = getEnvProperty("data." + name);
		// Only in develop mode is the configured value treated as relative to user.home. Otherwise
		// it is returned unchanged.
		if (isDevelopDataMode()) {
			// 開発環境ではユーザーディレクトリからの相対パス
			path = new File(System.getProperty("user.home"), path).getAbsolutePath();
		}
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Backlog.getDataPath [" + name + "=" + path + "]");
		}
		return path;
	}
	
	/**
	 * 永続化ファイルの格納位置が開発環境に合致しているかを示すモードであるか
	 * @return trueの場合は開発モード
	 */
	public static final boolean isDevelopDataMode() {
		// A missing data.mode becomes "", so anything but a case-insensitive "develop" counts as
		// production.
		return "develop".equalsIgnoreCase(getEnvProperty("data.mode"));
	}
	
	/**
	 * フィルタ設定が開発環境に合致しているかを示すモードであるか
	 * @return trueの場合は開発モード
	 */
	public static final boolean isDevelopFilterMode() {
		return "develop".equalsIgnoreCase(getEnvProperty("filter.mode"));
	}
	
	/**
	 * 設定ファイルの読み込み先を決定しリソースを返す
	 * @param path ファイルアクセス用相対パス
	 * @return リソース
	 * @see FileSystemResource
	 * @see ClassPathResource
	 * @see Resource
	 */
	public static final Resource getResource(String path) {
		// Validate.notEmpty throws for a null or empty path before any file is built.
		Validate.notEmpty(path);
		
		Resource resource = null;
		// The lookup order matches the one used for env.properties: system directory, then user
		// directory.
		if (systemConfDir != null) {
			// システム側設定ディレクトリが設定されていてリソースが存在すれば
			// ファイルアクセス用リソースを返す
			resource = new FileSystemResource(new File(systemConfDir, path));
			if (!resource.exists()) {
				resource = null;
			}
		}
		if (resource == null) {
			// システム側のリソースがnullの場合はユーザー側設定ディレクトリを持つリソースを返してみる
			resource = new FileSystemResource(new File(userConfDir, path));
			if (!resource.exists()) {
				 resource = null;
			}
		}
		if (resource == null) {
			// ファイルアクセス用リソースにデータが存在しない場合はクラスパスより取得する
			resource = new ClassPathResource(path);
		}
		return resource;
	}
	
	/**
	 * 設定ファイルの読み込み先を決定しリソースとしてプロパティを返す
	 * リソースにデータが存在しない場合は空のプロパティを返す
	 * @param path ファイルアクセス用相対パス
	 * @return プロパティ
	 */
	public static final Properties getProperties(String path) {
		Validate.notEmpty(path);
		
		Properties properties = new Properties();
		Resource resource = getResource(path);
		// When the resolved resource does not exist, no stream is opened and the empty Properties
		// is returned.
		if (resource != null && resource.exists()) {
			InputStream is = null;
			try {
				is = resource.getInputStream();
				properties.load(is);
			} catch (IOException e) {
				LOGGER.error("Failed to load properties [" + resource + "]");
				throw new IORuntimeException(e);
			} finally {
				IOUtils.closeQuietly(is);
			}
		}
		return properties;
	}
	
	/**
	 * 指定されたサービスドメインは海外サービスを表しているか
	 * @param serviceDomain サービスドメイン
	 * @return サービスドメインが海外サービスを表している場合true
	 */
	public static final boolean isOverseas(String serviceDomain) {
		// Null or empty domains are never overseas.
		if (StringUtils.isEmpty(serviceDomain)) {
			return false;
		}
		// The match ignores case but not surrounding whitespace.
		return "overseas".equalsIgnoreCase(serviceDomain) || "backlogtool.com".equalsIgnoreCase(serviceDomain);
	}
	
	/**
	 * プロパティ値を設定する
	 * @param key キー
	 * @param value 値
	 */
	static final void overwriteProperty(String key, String value) {
		// Package-private. It changes the shared table, so every later getEnvProperty call in this
		// class loader sees the new value.
		ENV_PROPERTIES.setProperty(key, value);
	}
	
	/**
	 * プロパティ値を削除する
	 * @param key キー
	 * @see #overwriteProperty(String, String)
	 */
	static final void removeProperty(String key) {
		// Once a key is removed, getEnvProperty falls back to the environment variable for it.
		ENV_PROPERTIES.remove(key);
	}
	
	/**
	 * 環境値参照命名規則に従ってキーを変換する
	 * @param key 変換対象
	 * @return 変換後文字列
	 */
	static final String buildEnvironmentValueKey(String key) {
		StringBuilder sb = new StringBuilder();
		sb.append("BACKLOG_");
		for (int i = 0; i < key.length(); ++i) {
			char c = key.charAt(i);
			// Each dot becomes an underscore.
			if (c == '.') {
				sb.append('_');
			} else if (Character.isUpperCase(c)) {
				// An uppercase letter gets an underscore in front of it and keeps its case. Every
				// other character is uppercased. Traced: service.feedbackUrlJa becomes
				// BACKLOG_SERVICE_FEEDBACK_URL_JA.
				sb.append('_').append(c);
			} else {
				sb.append(Character.toUpperCase(c));
			}
		}
		return sb.toString();
	}
	
	/**
	 * フィードバックURLの取得
	 * @return フィードバックURL
	 */
	public static final String getFeedbackUrl(String lang) {
		// The match is exact and case-sensitive, so null, "JA" or any other value reads the
		// English key.
		if("ja".equals(lang)){
			return getEnvProperty("service.feedbackUrlJa");
		}else{
			return getEnvProperty("service.feedbackUrlEn");
		}
	}
	
}
