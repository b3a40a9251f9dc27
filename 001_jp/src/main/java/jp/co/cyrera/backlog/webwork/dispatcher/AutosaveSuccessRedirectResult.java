/*
 * Redirect result that runs AutosaveSupport.save() before the parent redirect executes, so the
 * autosave happens even when an action ends in a redirect instead of a rendered view.
 */
package jp.co.cyrera.backlog.webwork.dispatcher;

import com.opensymphony.webwork.dispatcher.ServletRedirectResult;
import com.opensymphony.xwork.ActionInvocation;

import jp.co.cyrera.backlog.support.AutosaveSupport;

/**
 * リダイレクト時でも強制的に自動保存を行う場合に利用する。
 * 
 */
public class AutosaveSuccessRedirectResult extends ServletRedirectResult {

	private static final long serialVersionUID = -6461544629420590600L;

	@Override
	protected void doExecute(String finalLocation, ActionInvocation invocation) throws Exception {
		// 自動保存を実行する
		AutosaveSupport.save();
		super.doExecute(finalLocation, invocation);
	}
}
