package jp.co.cyrera.peapatch;

/**
 * One step of a run. execute returns the next job's key, and destroy is called after the whole run
 * ends.
 */
public interface Job {
	/**
	 * 処理を実行する
	 *
	 * @param input
	 *            入力を利用したい場合に使用する
	 * @param display
	 *            出力を利用したい場合に使用する
	 * @param context
	 *            前JOB実行結果及びユーザー入力を格納する
	 * @return 次の実行すべきJOBのキー
	 */
	String execute(IInput input, IDisplay display, PeapatchContext context);

	/**
	 * Jobで使用・生成したリソースを開放する
	 *
	 * @param context
	 *            前JOB実行結果及びユーザー入力を格納する
	 */
	void destroy(PeapatchContext context);
}
