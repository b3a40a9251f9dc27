package jp.co.cyrera.backlog.job;

/**
 * バッチジョブ共通インターフェイス。
 *
 *
 */
public interface Job {
	/**
	 * ジョブを実行します。
	 * @param jobContext ジョブのコンテキスト
	 */
	public void exeute(JobContext jobContext);
}
