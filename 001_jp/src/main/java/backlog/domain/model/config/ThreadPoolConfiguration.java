/*
 * Abstract thread counts. Contexts sizes its DB pool from db() and uses at least one thread even
 * when db() returns zero.
 */
package backlog.domain.model.config;

/**
 * ジョブ以外の実行スレッド数の設定
 */
public abstract class ThreadPoolConfiguration {

	private final ConfigurationSource source;

	public ThreadPoolConfiguration(ConfigurationSource source) {
		this.source = source;
	}

	public ConfigurationSource source() {
		return source;
	}

	/** DB を使う処理のスレッド数 */
	public abstract int db();

	/** メール送信のスレッド数 */
	public abstract int mail();

	/** ローカルファイル操作のスレッド数 */
	public abstract int localFile();
}
