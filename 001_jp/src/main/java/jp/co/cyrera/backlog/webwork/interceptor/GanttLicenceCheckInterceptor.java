/*
 * Supplies AbstractLicenceCheckInterceptor with the Gantt chart test, read from the current
 * space's licence, and the result name "error.notHasGanttLicence" used when it fails.
 */
package jp.co.cyrera.backlog.webwork.interceptor;

import jp.co.cyrera.backlog.entity.Space;

/**
 * ガントチャートライセンスの有無をチェックするinterceptorです。
 *
 */
public class GanttLicenceCheckInterceptor extends AbstractLicenceCheckInterceptor
{
	/**
	 * アクションに予約されたガントチャートライセンスが無い場合に返す結果名を取得します。
	 */
	@Override
	public String errorResultName()
	{
		return "error.notHasGanttLicence";
	}

	/**
	 * 現在のスペースがガントチャートライセンスを保有しているかを返します。
	 * @param space 現在のスペース
	 * @return 予約してある情報がガントチャートライセンスである場合にtrueを返します。
	 */
	@Override
	public boolean hasLicence(final Space space)
	{
		return space.getLicence().isGantt();
	}
}
