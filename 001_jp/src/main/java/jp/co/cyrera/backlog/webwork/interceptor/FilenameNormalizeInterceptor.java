/*
 * Normalizes uploaded file names before the action runs. For a multipart request, each file
 * field's companion "<field>FileName" parameter is replaced by the result of EncodeUtil.normalize.
 * Other requests are left as they are, and after does nothing.
 */
package jp.co.cyrera.backlog.webwork.interceptor;

import com.opensymphony.webwork.ServletActionContext;
import com.opensymphony.webwork.dispatcher.multipart.MultiPartRequestWrapper;
import com.opensymphony.xwork.ActionInvocation;
import com.opensymphony.xwork.interceptor.AroundInterceptor;

import java.util.Enumeration;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import jp.co.cyrera.backlog.util.EncodeUtil;

/**
 * request経由で送信されたファイル名を正規化します。
 *
 */
public class FilenameNormalizeInterceptor extends AroundInterceptor
{
	@SuppressWarnings("unchecked")
	private static Class<MultiPartRequestWrapper> MULTIPART_CLASS = MultiPartRequestWrapper.class;

	protected void after(ActionInvocation dispatcher, String result)
		throws Exception
	{
	}

	@SuppressWarnings("unchecked")
	protected void before(ActionInvocation invocation)
		throws Exception
	{
		final HttpServletRequest request = ServletActionContext.getRequest();
		// Only requests wrapped as multipart carry file fields; any other request returns at once.
		if (!MULTIPART_CLASS.isInstance(request)) return;

		final MultiPartRequestWrapper wrapper = MULTIPART_CLASS.cast(request);
		final Map parameters = invocation.getInvocationContext().getParameters();
		final Enumeration<String> e = wrapper.getFileParameterNames();

		while (e != null && e.hasMoreElements())
		{
			// Example: a file field "upload" has its names under the parameter "uploadFileName";
			// fields with no such parameter are skipped.
			final String keyName = e.nextElement() + "FileName";
			final Object values = parameters.get(keyName);
			if (values == null) continue;

			// The value is cast to String[], so the parameter map must hold name arrays here. The
			// normalized array replaces the entry in the same map the action reads.
			final String[] normalize = EncodeUtil.normalize((String[]) values);
			parameters.put(keyName, normalize);
		}
	}
}
