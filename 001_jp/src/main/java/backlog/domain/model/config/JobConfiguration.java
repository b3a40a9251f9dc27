/*
 * Abstract per-run batch sizes. JobService drains at most this many tasks per run and raises zero
 * or negative values to 1.
 */
package backlog.domain.model.config;

/**
 * ジョブの並列数設定
 */
public abstract class JobConfiguration {

	private final ConfigurationSource source;

	public JobConfiguration(ConfigurationSource source) {
		this.source = source;
	}

	public ConfigurationSource source() {
		return source;
	}

	/** 1 回の実行で処理する課題インデクシングジョブの数 */
	public abstract int indexingIssueJobPermits();

	/** 1 回の実行で処理する課題インデックス削除ジョブの数 */
	public abstract int unIndexingIssueJobPermits();
}
