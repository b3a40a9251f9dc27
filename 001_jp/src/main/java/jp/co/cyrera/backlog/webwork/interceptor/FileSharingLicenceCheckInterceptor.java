/*
 * Supplies AbstractLicenceCheckInterceptor with the file-sharing test, read from the current
 * space's licence, and the result name "error.notHasFileSharingLicence" for spaces without it.
 */
package jp.co.cyrera.backlog.webwork.interceptor;

import jp.co.cyrera.backlog.entity.Space;

/**
 * ファイル共有ライセンスの有無をチェックするinterceptorです。
 *
 */
public class FileSharingLicenceCheckInterceptor extends AbstractLicenceCheckInterceptor
{
	/**
	 * アクションに予約されたファイル共有ライセンスが無い場合に返す結果名を取得します。
	 * @return 結果名
	 * @see jp.co.cyrera.backlog.webwork.interceptor.AbstractLicenceCheckInterceptor#errorResultName()
	 */
	@Override
	public String errorResultName()
	{
		return "error.notHasFileSharingLicence";
	}

	/**
	 * 現在のスペースがファイル共有ライセンスを保有しているかを返します。
	 * @param space 現在のスペース
	 * @return ファイル共有ライセンスを保有している場合にtrueを返します。
	 * @see jp.co.cyrera.backlog.webwork.interceptor.AbstractLicenceCheckInterceptor#hasLicence(jp.co.cyrera.backlog.entity.Space)
	 */
	@Override
	public boolean hasLicence(Space space)
	{
		// The space passed in must have a licence, which is read directly.
		return space.getLicence().isFileSharing();
	}
}
