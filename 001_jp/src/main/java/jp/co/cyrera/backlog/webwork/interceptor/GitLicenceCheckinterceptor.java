/*
 * Supplies AbstractLicenceCheckInterceptor with the Git test, read from the current space's
 * licence, and the result name "error.notHasGitLicence" for spaces without it.
 */
package jp.co.cyrera.backlog.webwork.interceptor;

import jp.co.cyrera.backlog.entity.Space;

/**
 * Git利用権限をチェックするInterceptorです
 *
 */
public class GitLicenceCheckinterceptor extends AbstractLicenceCheckInterceptor
{
	/**
	 * アクションに予約されたGitライセンスが無い場合に返す結果名を取得します。
	 */
	public String errorResultName()
	{
		return "error.notHasGitLicence";
	}

	/**
	 * 現在のスペースがGitライセンスを保有しているかを返します。
	 * @param space 現在のスペース
	 * @return Gitライセンスを保有している場合にtrueを返します。
	 * @see jp.co.cyrera.backlog.webwork.interceptor.AbstractLicenceCheckInterceptor#hasLicence(jp.co.cyrera.backlog.entity.Space)
	 */
	public boolean hasLicence(Space space)
	{
		// The space passed in must have a licence, which is read directly.
		return space.getLicence().isGit();
	}
}
