/*
 * Answers getSpaceUrl itself when its first argument is a Space, without invoking the wrapped
 * method. A non-empty baseUrl on the space is returned as is; otherwise the URL is built from the
 * container's BacklogContext as scheme, domain name and context path. Every other method, and
 * getSpaceUrl with a non-Space or null first argument, proceeds to the target normally.
 */
package jp.co.cyrera.backlog.interceptors.pkg;

import jp.co.cyrera.backlog.context.BacklogContext;
import jp.co.cyrera.backlog.entity.Space;
import jp.co.cyrera.backlog.interceptors.BaseInterceptor;

import org.aopalliance.intercept.MethodInvocation;
import org.seasar.framework.container.factory.SingletonS2ContainerFactory;

/**
 * スペースのページを指すURLを取得するためのインターセプター。
 *
 * パッケージ版では、スペースのページを指すURLは Space エンティティが保持する baseUrl プロパティから取得する。
 * baseUrl プロパティが保持する値、または unmanaged 版のスペースのページを指すURLに想定される値のいずれかを返す。
 *
 */
public class SpaceUrlInterceptor extends BaseInterceptor {

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Object invoke(MethodInvocation invocation) throws Throwable {

		// 取得するURIが「スペースのページ」の場合のみ、独自のロジックで返す。
		if("getSpaceUrl".equals(invocation.getMethod().getName())) {

			Object[] args = invocation.getArguments();
			// This branch reads args[0] without a length check, so getSpaceUrl must take at least
			// one parameter.
			if (args[0] instanceof Space) {
				Space space = (Space) args[0];
				String baseUrl = space.getBaseUrl();

				// Space#baseUrlが有効な値を保持している場合、そのまま返す。
				if (baseUrl != null && !"".equals(baseUrl)) {
					if (log.isDebugEnabled()) {
						log.debug("Return Space#baseUrl.");
					}
					return baseUrl;
				} else {
					// Space#baseUrlが有効な値を保持していない場合は
					// unmanaged版と同じロジックで、スペースのページを指すURIを返す。
					return this.getSpaceUrlByBacklogContext();
				}
			}
			// Space以外のオブジェクトが渡された場合は、
			// そのまま invocation#proceed を呼び出す。
			return invocation.proceed();
		}

		// その他のURIを取得するメソッドの場合は、そのまま invocation#proceed を呼び出す。
		return invocation.proceed();
	}

	/**
	 * BacklogContext と同じ方法でスペースのページを指すURIを算出します。
	 *
	 * @return BacklogContextと同じ方法で算出されたスペースのページを指すURI
	 */
	private final String getSpaceUrlByBacklogContext() {
		// The context is fetched from the singleton container each time the fallback is used.
		BacklogContext context =
				(BacklogContext) SingletonS2ContainerFactory.getContainer().getComponent(BacklogContext.class);

		StringBuilder url = new StringBuilder();

		url.append(context.getScheme());
		url.append("://");
		url.append(context.getDomainName());

		// コンテキストパスが空の場合、"/" を付加しない。
		if(!context.getContextPath().equalsIgnoreCase("")) {
			url.append("/");
		}

		url.append(context.getContextPath());

		return url.toString();
	}
}
