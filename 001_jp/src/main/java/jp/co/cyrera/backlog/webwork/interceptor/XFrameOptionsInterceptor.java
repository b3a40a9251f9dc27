/*
 * Adds an X-Frame-Options header to the response before invoking the action, unless an earlier
 * step already set one.
 */
package jp.co.cyrera.backlog.webwork.interceptor;

import com.opensymphony.webwork.ServletActionContext;
import com.opensymphony.xwork.Action;
import com.opensymphony.xwork.ActionInvocation;

import javax.servlet.http.HttpServletResponse;

import jp.co.cyrera.backlog.util.ServletUtil;
import jp.co.cyrera.backlog.webwork.XFrameOptionsConfigurable;

public class XFrameOptionsInterceptor extends BaseInterceptor {
	public String intercept(ActionInvocation invocation) throws Exception {
		Action action = invocation.getAction();
		HttpServletResponse response = ServletActionContext.getResponse();
		if(response.getHeader("X-Frame-Options") == null) {
			// Actions that implement XFrameOptionsConfigurable pick the value from the request,
			// and an empty string means no header is written.
			if(action instanceof XFrameOptionsConfigurable) {
				String value = ((XFrameOptionsConfigurable)action).getXFrameOptions(ServletActionContext.getRequest());
				if(!value.isEmpty()){
					ServletUtil.setXFrameOptions(ServletActionContext.getResponse(), value);
				}
			} else {
				// Every other action gets SAMEORIGIN.
				ServletUtil.setXFrameOptions(ServletActionContext.getResponse(),"SAMEORIGIN");
			}
		}
		// Headers are set before invoking, so they are in place before the action and its result
		// write the response.
		return invocation.invoke();
	}
}
