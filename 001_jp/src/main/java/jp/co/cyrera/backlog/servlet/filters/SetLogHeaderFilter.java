/*
 * Adds response headers naming the current user, project ID and XML-RPC method so they can be
 * logged, and skips static asset paths. init builds the ignore patterns, so it must run before
 * doFilter. doFilter either passes the request straight through or wraps the response. The wrapper
 * writes the headers the first time the response is about to commit: when the output stream or
 * writer is taken, or a status, redirect or error is set. The values come from the UserSession
 * component in the Seasar container and from a request attribute.
 */
package jp.co.cyrera.backlog.servlet.filters;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.support.UserSession;

import org.seasar.framework.container.S2Container;
import org.seasar.framework.container.factory.SingletonS2ContainerFactory;

/**
 * {@code <HttpServletRequest, HttpServletResponse>} から
 * ログ出力するためのuser, projectId, requestMethodを取得し
 * レスポンスヘッダに設定するFilter
 * 
 */
public class SetLogHeaderFilter implements Filter {

    /**
     * This list is set in init and can't be changed afterward. It holds regexes that must match
     * the whole path relative to the context.
     */
    private List<Pattern> ignorePatterns;

    static final String HEADER_USER = "X-Backlog-User";

    static final String HEADER_PROJECT = "X-Backlog-Project";

    static final String HEADER_API_METHOD = "X-Backlog-API-Method";

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        List<Pattern> p = new ArrayList<>();
        // This matches "/icons/..." and "/project_icons/...".
        p.add(Pattern.compile("/(?:project_)?icons/.*"));
        p.add(Pattern.compile("/(?:images|script|shared|styles|swf|theme)/.*"));
        ignorePatterns = Collections.unmodifiableList(p);
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        HttpServletRequest req = (HttpServletRequest) request;
        if (isIgnorePath(req)) {
            chain.doFilter(request, response);
        } else {
            HttpServletResponse res = (HttpServletResponse) response;
            chain.doFilter(request, new LogResponseWrapper(req, res));
        }
    }

    @Override
    public void destroy() {

    }

    boolean isIgnorePath(HttpServletRequest request) {
        String uri = request.getRequestURI();
        String contextPath = request.getContextPath();
        // Patterns are written without the context path. For context "/app" and URI
        // "/app/images/a.png" the path becomes "/images/a.png", which matches. For a root context
        // the URI is used as it is.
        String path = ("/".equals(contextPath) || "".equals(contextPath)) ? uri : uri.replaceFirst(
                contextPath, "");
        for (Pattern p : ignorePatterns) {
            if (p.matcher(path).matches()) {
                return true;
            }
        }
        return false;
    }

    static class LogResponseWrapper extends HttpServletResponseWrapper {

        /**
         * The session is looked up once for each wrapper, so once for each request that is not
         * ignored.
         */
        UserSession session;

        HttpServletRequest request;

        /**
         * This flag makes sure the headers are set at most once, whichever commit-related call
         * comes first.
         */
        boolean isSetHeader = false;

        LogResponseWrapper(HttpServletRequest request, HttpServletResponse response) {
            super(response);
            this.request = request;
            S2Container container = SingletonS2ContainerFactory.getContainer();
            session = (UserSession) container.getComponent(UserSession.class);
        }

        /**
         * Headers have to be added before the body is obtained, because header changes made after
         * the response commits have no effect.
         */
        @Override
        public ServletOutputStream getOutputStream() throws IOException {
            setLogHeaders();
            return super.getOutputStream();
        }

        @Override
        public PrintWriter getWriter() throws IOException {
            setLogHeaders();
            return super.getWriter();
        }

        @Override
        public void setStatus(int sc) {
            setLogHeaders();
            super.setStatus(sc);
        }

        @Override
        public void sendRedirect(String location) throws IOException {
            setLogHeaders();
            super.sendRedirect(location);
        }

        @Override
        public void sendError(int sc) throws IOException {
            setLogHeaders();
            super.sendError(sc);
        }

        void setLogHeaders() {

            if (isSetHeader) {
                return;
            }

            User user = session.getUser();
            // If code further down the chain has already set one of these headers, its value is
            // kept.
            if (user != null && !containsHeader(HEADER_USER)) {
                setHeader(HEADER_USER, user.getUserId());
            }

            Integer projectId = session.getCurrentProjectId();
            if (projectId != null && !containsHeader(HEADER_PROJECT)) {
                setHeader(HEADER_PROJECT, projectId.toString());
            }

            // This request attribute is set elsewhere. If it is missing, no method header is
            // added.
            Object obj = request.getAttribute("BACKLOG_XML_RPC_METHOD_NAME");
            if (obj != null && !containsHeader(HEADER_API_METHOD)) {
                setHeader(HEADER_API_METHOD, obj.toString());
            }

            // The flag is set even when nothing was added. A user or project that appears after
            // the first commit-related call therefore never reaches the headers.
            isSetHeader = true;
        }
    }
}
