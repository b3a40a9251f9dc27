/*
 * Servlet entry point that picks the action from the request path through PathResolver, instead of
 * from WebWork's default mapping. service first answers 404 for most servlet paths that have
 * nothing after them. It then logs the request and wraps it, and asks the resolver for a route
 * using the HTTP method, the path and the request parameters. On a match, it merges the route's
 * path parameters over the request parameters and runs the action in the empty namespace. A
 * request with no route gets 404, and any exception in these steps becomes a 500 error.
 */
package jp.co.cyrera.backlog.webwork.dispatcher;

import com.opensymphony.webwork.dispatcher.ServletDispatcher;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.cyrera.backlog.util.ServletUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BacklogServletDispatcher extends ServletDispatcher {

    private static final long serialVersionUID = 6518557024764603269L;
    protected Log logger = LogFactory.getLog(getClass());
    /**
     * A single resolver per servlet instance, shared by every request this servlet handles.
     */
    private PathResolver resolver = new PathResolver();

    @Override
    public void service(HttpServletRequest request, HttpServletResponse response)
            throws ServletException {

        // The part of the URI after the context path and the servlet path. For example, URI
        // /ctx/view/BLG-1 with context /ctx and servlet path /view gives /BLG-1.
        String queryString=request.getRequestURI()
                .substring(
                request.getContextPath().length()
                + request.getServletPath().length());

        // Apart from /dashboard, /find, /users and X.action, a servlet path with nothing after it is
        // answered with 404 before the request is wrapped or routed.
        if(needQueryString(request) && queryString.length()<1){
            try {response.sendError(HttpServletResponse.SC_NOT_FOUND); return;
            } catch (IOException e) {
                    throw new ServletException(e);}}
        try {
            logRequest(request, queryString);
            // The request is reassigned here, so the routing and the parameters passed to the
            // action below are read from the wrapped request, not the original.
            request = wrapRequest(request);

            // A null result means no route accepted this method, path and parameter set.
            RoutingInfo routingInfo = resolver.resolve(request.getMethod(), ServletUtil.getPath(request), request.getParameterMap());
            if (routingInfo != null) {
                // Actions are always looked up in the empty namespace; the route supplies only the
                // action name.
                String namespace = "";
                serviceAction(request, response
                        , namespace
                        , routingInfo.getActionName()
                        , getRequestMap(request)
                        , mergeParameters(request.getParameterMap(), routingInfo.getParameters())
                        , getSessionMap(request)
                        , getApplicationMap());
            } else {
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
            }

        } catch (Exception e) {
            // This handler covers logging, wrapping, routing and action execution alike; each
            // failure is logged with this message and answered with 500.
            String errorMsg = "Could not wrap servlet request with MultipartRequestWrapper!";
            logger.error(errorMsg, e);
            sendError(request, response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, new ServletException(errorMsg, e));
        }
    }
    
    /**
     * Servlet paths that begin with /dashboard, /find or /users, or end with .action, may have an
     * empty sub-path. For example, /view requires one, while /find or /foo.action do not.
     */
    private final boolean needQueryString(HttpServletRequest request)
    {
        String servletPath=request.getServletPath();

        return (!servletPath.startsWith("/dashboard")
                && !servletPath.startsWith("/find")
                && !servletPath.startsWith("/users")
                && !servletPath.endsWith(".action")
              );
    }

    /**
     * The first character of the sub-path, normally its slash, is dropped for the query entry; a
     * sub-path of length 0 or 1 logs query as null.
     */
    private void logRequest(HttpServletRequest request, String queryString) {
        String querystr=null;

        if(queryString!=null && queryString.length()>1){
            querystr=queryString.substring(1);
        }
        if (logger.isDebugEnabled()) {
            logger.debug("ServletPath:"+request.getServletPath());
            logger.debug("QueryString:"+request.getQueryString());
            logger.debug("RequestURI:"+request.getRequestURI());
            logger.debug("backlogQueryString:"+queryString);
            logger.debug("query:"+querystr);
        }
    }

    // ルーティングで得たパラメータがリクエストパラメータより優先される
    private final Map mergeParameters(Map parametersFromRequest, Map<String, String> parametersFromRouting) {
        // Request values are copied first, so the routing loop afterwards overwrites any clashing
        // key. For example, request id=[5] with route id=7 leaves id=7, stored as a plain String
        // rather than an array.
        Map merged = new HashMap();
        for(Iterator it = parametersFromRequest.keySet().iterator(); it.hasNext(); ) {
            Object key = it.next();
            merged.put(key, parametersFromRequest.get(key));
        }
        for(String key : parametersFromRouting.keySet()){
            merged.put(key, parametersFromRouting.get(key));
        }
        return merged;
    }
}
