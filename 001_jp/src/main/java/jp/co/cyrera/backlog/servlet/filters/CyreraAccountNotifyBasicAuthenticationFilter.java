/*
 * Checks HTTP Basic credentials on a request against a client ID and secret built for the current
 * space. Matching requests go on down the chain, and all others get a 401 challenge. doFilter
 * hands off to doInternal, which reads the Authorization header and asks allow for a yes or no.
 * allow checks the header format and decodes the Base64 user:password pair. It then gets the space
 * from the context in the Seasar container and has the account support component build the
 * expected ID and secret. A missing context or space throws a RuntimeException instead of giving a
 * 401.
 */
package jp.co.cyrera.backlog.servlet.filters;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.cyrera.backlog.context.BacklogContext;
import jp.co.cyrera.backlog.entity.Space;
import jp.co.cyrera.backlog.support.account.CyreraAccountSupport;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.seasar.framework.container.S2Container;
import org.seasar.framework.container.factory.SingletonS2ContainerFactory;

/**
 * API Client ID/Secretによる簡易Basic認証するフィルタ
 * 
 */
public class CyreraAccountNotifyBasicAuthenticationFilter implements Filter {

	private static final Log LOG = LogFactory.getLog(CyreraAccountNotifyBasicAuthenticationFilter.class);

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {

	}
	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {
		// The cast throws ClassCastException for a request that is not HTTP.
		doInternal((HttpServletRequest) request, (HttpServletResponse) response, chain);
	}

	private void doInternal(final HttpServletRequest request,
			final HttpServletResponse response,
			final FilterChain chain) throws IOException, ServletException {

		String value = request.getHeader("Authorization");


		if (allow(value)) {
			// Only a full match reaches the rest of the chain.
			chain.doFilter(request, response);
		} else {
			// On rejection the chain is not called, so the request ends here with only the
			// challenge header and the 401 status.
			response.setHeader("WWW-Authenticate", "BASIC realm=\"Private\"");
			response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
			if (LOG.isInfoEnabled()) {
				LOG.info("challenge response");
			}
		}
	}

	private boolean allow(String value) {
		if (value == null) {
			if (LOG.isInfoEnabled()) {
				LOG.info("request has no 'Authorization' header");
			}
			return false;
		}
		if (!StringUtils.startsWithIgnoreCase(value, "BASIC ")) {
			if (LOG.isInfoEnabled()) {
				LOG.info("accept only basic auth.");
			}
			return false;
		}
		// The prefix check above ignores case, so substring(6) drops the six characters of "Basic
		// " in any case. new String(byte[]) decodes with the platform default charset.
		String decodedUserPassword = new String(Base64.decodeBase64(value.substring(6).getBytes()));

		if (decodedUserPassword.indexOf(':') == -1) {
			if (LOG.isInfoEnabled()) {
				LOG.info("no separator " + decodedUserPassword);
			}
			return false;
		}
		// For "id:secret" this gives ["id","secret"]. For "id:a:b" it gives three parts and is
		// rejected, so a secret holding a colon can never pass. split drops trailing empty
		// strings, so "id:" gives one part and is rejected too.
		String[] userPassword = decodedUserPassword.split(":");

		if (userPassword.length != 2) {
			if (LOG.isInfoEnabled()) {
				LOG.info("no password");
			}
			return false;
		}
		// The container lookups run only after the header format has passed all the checks above.
		S2Container container = SingletonS2ContainerFactory
				.getContainer();
		BacklogContext ctx = (BacklogContext) container.getComponent(BacklogContext.class);
		if (ctx == null) throw new RuntimeException("BacklogContext is null.");
		if (ctx.getSpace() == null) throw new RuntimeException("space is null.");
		Space space = ctx.getSpace();

		CyreraAccountSupport cyreraAccountSupport = (CyreraAccountSupport) container.getComponent(CyreraAccountSupport.class);
		String clientId = cyreraAccountSupport.buildClientId(space);
		// The secret is built from the client ID, so the ID must be built first.
		String clientSecret = cyreraAccountSupport.buildClientSecret(clientId);

		// StringUtils.equals is null-safe, and an empty user name simply fails to match.
		if (!StringUtils.equals(userPassword[0], clientId)) {
			if (LOG.isInfoEnabled()) {
				LOG.info("illegal username. " + userPassword[0]);
			}
			return false;
		}
		if (!StringUtils.equals(userPassword[1], clientSecret)) {
			if (LOG.isInfoEnabled()) {
				LOG.info("illegal password.");
			}
			return false;
		}
		return true;
	}

	@Override
	public void destroy() {
	}

}
