/*
 * Supplies AbstractLicenceCheckInterceptor with the cross-project issue search test and its error
 * result name.
 */
package jp.co.cyrera.backlog.webwork.interceptor;

import jp.co.cyrera.backlog.entity.Space;

/**
 * プロジェクトを横断した課題検索機能を保有しているかチェックします。
 *
 */
public class FindIssueAllOverLicenceCheckInterceptor extends AbstractLicenceCheckInterceptor
{
	public final String ERROR_RESULT_NAME = "error.notHasFindIssueAllOverLicence";

	/**
	 * 検索機能を保有していない場合に返す結果名を返します。
	 */
	@Override
	public final String errorResultName()
	{
		return ERROR_RESULT_NAME;
	}

	/**
	 * 現在のスペースが検索機能ライセンスを保有しているかチェックします。
	 * @return ライセンスを保有している場合trueを返します。
	 */
	@Override
	public final boolean hasLicence(final Space space)
	{
		// Any project limit other than 1 grants the feature, so a licence limited to one project
		// lacks it.
		return space.getLicence().getProjectLimit() != 1;
	}
}
