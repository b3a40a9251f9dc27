package jp.co.cyrera.backlog.job;

import java.io.InputStream;
import java.util.Map;

/**
 * Read-only view of one job queue entry: its id, the job name, text and binary parameters, and the
 * log prefix that every job puts before its log messages.
 */
public interface JobContext {

	/**
	 * ジョブキューIDを返します。
	 *
	 * @return ジョブキューID
	 */
	public Long getJobQueueId();

	/**
	 * ジョブ名を返します。名前はパッケージ名を含んだ完全修飾名です。
	 *
	 * @return ジョブ名
	 */
	public String getJobName();

	/**
	 * ジョブ名を返します。名前はパッケージ名を含まない単純名です。
	 *
	 * @return ジョブの単純名
	 */
	public String getSimpleJobName();

	/**
	 * ジョブキューに保存されたテキストパラメータ（パラメータ値がテキストのもの）を返します。
	 * @return テキストパラメータ
	 */
	public Map<String, String> getParameters();

	/**
	 * ジョブキューに保存されたテキストパラメータを（パラメータ値がテキストのもの）を返します。
	 *
	 * @param name パラメータ名
	 * @return テキストパラメータ値
	 */
	public String getParameter(String name);

	/**
	 * ジョブキューに保存されたテキストパラメータを（パラメータ値がテキストのもの）を
	 * Integer型に変換して返します。
	 *
	 * 変換に失敗した場合は IllegalStateExceptionをスローします。
	 *
	 * @param name パラメータ名
	 * @return テキストパラメータ値
	 */
	public Integer getParameterAsInteger(String name);

	/**
	 * ジョブキューに保存されたテキストパラメータを（パラメータ値がテキストのもの）を
	 * Long型に変換して返します。
	 *
	 * 変換に失敗した場合は IllegalStateExceptionをスローします。
	 * @param name パラメータ名
	 * @return テキストパラメータ値
	 */
	public Long getParameterAsLong(String name);

	/**
	 * ジョブキューに保存されたバイナリパラメータ（パラメータ値がバイナリのもの）を返します。
	 *
	 * @return バイナリパラメータ
	 */
	public Map<String, InputStream> getBlobParameters();

	/**
	 * ジョブキューに保存されたバイナリパラメータを（パラメータ値がバイナリのもの）を返します。
	 *
	 * @param name パラメータ名
	 * @return バイナリパラメータ値
	 */
	public InputStream getBlobParameter(String name);

	/**
	 * ログ出力用のプレフィックスを組み立てて返します。
	 *
	 */
	public String buildLogPrefix();
}
