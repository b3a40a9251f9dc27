/*
 * Turns exceptions thrown by the rest of the interceptor chain into named results. The catch
 * blocks run from the most specific to the most general. Single-row update failures may store a
 * back URL in the ActionContext. Space access violations map to not-found. Other security errors
 * and BacklogRuntimeExceptions add a localized action error. Anything else becomes the plain
 * "error" result. logError adds request details to each log entry.
 */
package jp.co.cyrera.backlog.webwork.interceptor;

import com.opensymphony.webwork.ServletActionContext;
import com.opensymphony.xwork.ActionContext;
import com.opensymphony.xwork.ActionInvocation;

import javax.servlet.http.HttpServletRequest;

import jp.co.cyrera.backlog.BacklogRuntimeException;
import jp.co.cyrera.backlog.SecurityRuntimeException;
import jp.co.cyrera.backlog.entity.Issue;
import jp.co.cyrera.backlog.entity.Page;
import jp.co.cyrera.backlog.entity.Project;
import jp.co.cyrera.backlog.security.IllegalSpaceAccessRuntimeException;
import jp.co.cyrera.backlog.service.PageService;
import jp.co.cyrera.backlog.service.ProjectService;
import jp.co.cyrera.backlog.webwork.BaseAction;

import org.seasar.dao.NotSingleRowUpdatedRuntimeException;
import org.seasar.framework.container.S2Container;
import org.seasar.framework.container.factory.SingletonS2ContainerFactory;

/**
 * 例外ハンドリングを行うInterceptorです。
 *
 */
public class ErrorHandlerInterceptor extends BaseInterceptor
{
	/**
	 * ActionContext key that holds the back URL computed for a single-row update failure.
	 */
	public static final String ATTR_URL_FOR_BACK = "url";

	/**
	 * (non-Javadoc)
	 * @see com.opensymphony.xwork.interceptor.Interceptor#intercept(com.opensymphony.xwork.ActionInvocation)
	 */
	public String intercept(final ActionInvocation invocation)
		throws Exception
	{
		String result = null;

		try
		{
			result = invocation.invoke();
		}
		catch (NotSingleRowUpdatedRuntimeException ex)
		{
			/*
			 * 更新件数が1件でなかった場合に送出される例外
			 */
			final Object bean = ex.getBean();
			if (bean != null)
			{
				// Every action behind this interceptor must extend BaseAction, or this cast and
				// the ones below throw ClassCastException.
				final BaseAction action = (BaseAction) invocation.getAction();
				final String url = getUrlForBackBecauseNotSingleRowUpdated(bean, action);
				// A null URL means no back page is known for this entity and servlet path, so
				// nothing is stored.
				if (url != null) ActionContext.getContext().put(ATTR_URL_FOR_BACK, url);
			}

			result = "error.notSingleRowUpdate";
		}
		catch (final IllegalSpaceAccessRuntimeException ex)
		{
			/*
			 * 権限外のスペースにアクセスしようとした場合
			 */
			logError(ex);
			// An access to a space outside the user's rights is reported as not found, and no
			// action error is added.
			result = "error.notfound";
		}
		catch (final SecurityRuntimeException ex)
		{
			/*
			 * その他権限に関する例外が発生した場合
			 */
			logError(ex);
			final BaseAction action = (BaseAction) invocation.getAction();
			// The exception carries a message key and arguments, which are resolved through the
			// action's text resources.
			final String message = action.getText(ex.getMessageKey(), ex.getArgs());
			action.addActionError(message);

			result = "error.security";
		}
		catch (final BacklogRuntimeException ex)
		{
			final BaseAction action = (BaseAction) invocation.getAction();
			final String messageKey = ex.getMessageKey();
			final String message = action.getText(messageKey, ex.getArgs());
			// The log entry gets the same resolved text that is added as the action error.
			logError(ex, message);
			action.addActionError(message);

			// Some message keys pick a dedicated result and return at once, while any other key
			// falls through to "error". Example: "err.svn.auth" and "err.svn.connect" both give
			// "error.svn.connectExternal".
			if ("err.download.support".equals(messageKey))
			{
				return "none";
			}
			if ("err.cannotSwitchStatus".equals(messageKey))
			{
				return "error.notSingleRowUpdate";
			}
			if ("err.svn.auth".equals(messageKey) || "err.svn.connect".equals(messageKey))
			{
				return "error.svn.connectExternal";
			}
			if ("err.file.diskfull".equals(messageKey))
			{
				return "error.diskfull";
			}
			if ("err.attribute.definition.update".equals(messageKey))
			{
				return "error.notSingleRowUpdate";
			}
			if ("err.luceneData.notFound".equals(messageKey))
			{
				return "error.luceneData";
			}

			result = "error";
		}
		catch (final Exception ex)
		{
			logError(ex);
			final BaseAction action = (BaseAction) invocation.getAction();
			// The raw exception message becomes the action error, and Throwable.getMessage may
			// return null.
			action.addActionError(ex.getMessage());
			result = "error";
		}

		return result;
	}

	/*
	 * (非 Javadoc)
	 * @see com.opensymphony.xwork.interceptor.Interceptor#init()
	 */
	public void init()
	{

	}

	/*
	 * (非 Javadoc)
	 * @see com.opensymphony.xwork.interceptor.Interceptor#destroy()
	 */
	public void destroy()
	{

	}

	/**
	 * 例外をエラーレベルでロギングします。
	 * @param e ロギング対象の例外
	 */
	private final void logError(final Exception e)
	{
		logError(e, null);
	}

	/**
	 * 例外をエラーレベルでロギングします。
	 * @param e ロギング対象の例外
	 * @param message 例外メッセージ
	 */
	private final void logError(final Exception e, final String message)
	{
		// Exceptions picked by isNoLoggingException are dropped before any text is built.
		if (isNoLoggingException(e)) return;

		final StringBuilder sb = new StringBuilder();

		final HttpServletRequest request = ServletActionContext.getRequest();
		// Without a request, only the message part is written.
		if (request != null)
		{
			sb.append("\n");
			sb.append("REMOTE_ADDR=").append(request.getRemoteAddr());
			sb.append("\n");
			sb.append("SERVER_NAME=").append(request.getServerName());
			// A URI of 2048 characters or more is left out, which keeps the entry bounded.
			if (request.getRequestURI() != null && request.getRequestURI().length() < 2048)
			{
				sb.append("\n");
				sb.append("REQUEST_URI=").append(request.getRequestURI());
			}
			sb.append("\n");
		}

		if (message != null && message.length() > 0)
		{
			sb.append("MESSAGE=");
			sb.append(message);
		}
		sb.append("\n");

		log.error(sb.toString(), e);
	}

	/**
	 * トレース出力をしない例外の場合にtrueを返します。
	 * @param e トレース出力判定対象の例外
	 * @return 出力しない場合はtrue
	 */
	private final boolean isNoLoggingException(final Exception e)
	{
		return e instanceof NotSingleRowUpdatedRuntimeException;
	}


	/**
	 * 更新件数エラー時の戻り先URLを返します。
	 * @param bean 更新対象のエンティティ
	 * @param action 実行中のアクション
	 * @return 戻り先URL。該当しない場合はnull
	 */
	protected String getUrlForBackBecauseNotSingleRowUpdated(Object bean, BaseAction action)
	{
		final HttpServletRequest request = ServletActionContext.getRequest();
		String url = null;
		// For an Issue, the servlet path picks the page: the edit screen after EditIssueComplete,
		// or the issue view after a status switch or a comment action. Any other path yields null.
		// Example: issue key "ABC-1" on AddComment gives the space URL plus "/view/ABC-1".
		if (bean instanceof Issue)
		{
			final String servletPath = request.getServletPath();
			final Issue issue = (Issue) bean;

			if (servletPath.startsWith("/EditIssueComplete.action"))
			{
				url = action.getCurrentSpaceUrl() + "/EditIssue.action?issue.id=" + issue.getId();
			}
			else if (servletPath.startsWith("/SwitchStatus.action")
					|| servletPath.startsWith("/AddComment.action")
					|| servletPath.startsWith("/EditCommentComplete.action"))
			{
				url = action.getCurrentSpaceUrl() + "/view/" + issue.getKey();
			}
		}
		else if (bean instanceof Page)
		{
			// For a wiki Page, the services come from the Seasar container. The page is read again
			// by id so the URL uses its stored name, and the project key comes from the page's
			// project id.
			final S2Container container = SingletonS2ContainerFactory.getContainer();
			final ProjectService projectService = (ProjectService) container.getComponent(ProjectService.class);
			final PageService pageService = (PageService) container.getComponent(PageService.class);
			final Page page = (Page) bean;
			final Page updatedPage = pageService.getPage(page.getId());
			final Project project = projectService.getProject(page.getProjectId());

			url = action.getCurrentSpaceUrl() + "/wiki/" + project.getKey() + "/" + updatedPage.getName() + "/edit";
		}
		return url;
	}
}
