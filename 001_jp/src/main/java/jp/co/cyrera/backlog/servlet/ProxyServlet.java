/*
 * Fetches a remote image over HTTP for a logged-in user and streams it back. doGet takes the
 * target URL from the request path after the servlet mapping. It refuses the request when there is
 * no session user, when the scheme is missing or https, or when URIHelper flags the URI; otherwise
 * it fetches the URL with HttpClient. The reply is passed through only when its Content-Type
 * starts with "image/", with Last-Modified and Content-Length copied. It answers 304 instead when
 * the client's If-Modified-Since is not older than the upstream Last-Modified. The finally block
 * closes the stream and releases the connection on every exit path.
 */
package jp.co.cyrera.backlog.servlet;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.cyrera.backlog.support.URIHelper;
import jp.co.cyrera.backlog.support.UserSession;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.seasar.framework.container.S2Container;
import org.seasar.framework.container.factory.SingletonS2ContainerFactory;

public class ProxyServlet extends HttpServlet {

  private static final long serialVersionUID = -257382054165363579L;

  private static final Log LOG = LogFactory.getLog(ProxyServlet.class);

  private static final int HTTP_CONNECTION_TIMEOUT = 5000; // Connection timeout.
  private static final int HTTP_SOCKET_TIMEOUT = 3000; // Socket timeout.
  /**
   * These are the date formats a Last-Modified value may use; parseDateHeader tries them in this
   * order and returns the first one that parses.
   */
  private static final String PATTERN_ASCTIME = "EEE MMM d HH:mm:ss yyyy";
  private static final String PATTERN_RFC1036 = "EEEE, dd-MMM-yy HH:mm:ss zzz";
  private static final String PATTERN_RFC1123 = "EEE, dd MMM yyyy HH:mm:ss zzz";
  private static final String[] DATE_PATTERNS = {PATTERN_ASCTIME, PATTERN_RFC1036, PATTERN_RFC1123};


  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException,
      IOException {
    if (!isLoggedIn()) {
      LOG.warn("ログインしていない状態で Proxy にアクセスされました: " + req.getRemoteAddr());
      resp.sendError(HttpServletResponse.SC_FORBIDDEN);
      return;
    }

    // リクエストURIからコンテキストパスとサーブレットパスを引いたもの
    String target =
        req.getRequestURI().replaceFirst(req.getContextPath() + req.getServletPath(), "");
    if (target.startsWith("/")) {
      target = target.substring(1);
    }

    InputStream is = null;
    HttpMethod method = null;

    try {
      // URIをチェックする
      URI uri = new URI(target);

      // A URI without a scheme, such as a relative path, is refused, and https is refused too;
      // other schemes go on to the isBadURI check.
      if (uri.getScheme() == null || uri.getScheme().equals("https")) {
        LOG.warn("Bad Scheme URI: " + uri.toString());
        resp.sendError(HttpServletResponse.SC_NOT_FOUND);
        return;
      }
      if (isBadURI(uri)) {
        LOG.warn("Bad URI: " + uri.toString());
        resp.sendError(HttpServletResponse.SC_NOT_FOUND);
        return;
      }

      // プロキシ経由でImageデータをリモートから取得
      HttpClient client = new HttpClient();
      // Connecting gives up after 5 seconds, and a read that stalls for 3 seconds times out.
      client.setHttpConnectionFactoryTimeout(HTTP_CONNECTION_TIMEOUT);
      client.setTimeout(HTTP_SOCKET_TIMEOUT);
      client.setConnectionTimeout(HTTP_CONNECTION_TIMEOUT);
      method = new GetMethod(uri.toString());
      // Keep-Alive を無効化する
      method.addRequestHeader("Connection", "close");
      // The upstream status code is not examined; the Content-Type check below alone decides
      // whether the body is passed on.
      client.executeMethod(method);

      Header contentTypeHeader = method.getResponseHeader("Content-Type");
      String contentType = contentTypeHeader == null ? null : contentTypeHeader.getValue();
      // ContentTypeがimageから始まらない場合にエラーとする
      if (isBadContentType(contentType)) {
        LOG.warn("Content-Type not allowed : " + contentType);
        resp.sendError(HttpServletResponse.SC_NOT_FOUND);
        return;
      }
      resp.setContentType(contentType);

      Header lastModifiedHeader = method.getResponseHeader("Last-Modified");
      // getDateHeader returns -1 when the header is absent, so the > 0 test skips the comparison.
      long modifiedSince = req.getDateHeader("If-Modified-Since");
      if (modifiedSince > 0 && lastModifiedHeader != null) {
        long lastModified = parseDateHeader(lastModifiedHeader);
        // Example: an If-Modified-Since equal to Last-Modified gives a 304 with no body, while an
        // unparseable Last-Modified gives -1 and the full body is sent.
        if (lastModified > 0 && modifiedSince >= lastModified) {
          // if-modified-since の時刻を見て Last-Modified が変更されていなければ 304 を返す
          LOG.debug("If-Modified-Since >= Last-Modified -> Response Not Modified");
          resp.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
          return;
        }
      }
      // The headers are set before the body copy, because writing the body can commit the response
      // and later headers would be lost.
      if (lastModifiedHeader != null) {
        resp.setHeader("Last-Modified", lastModifiedHeader.getValue());
      }
      Header contentLength = method.getResponseHeader("Content-Length");
      if (contentLength != null) {
        resp.setHeader("Content-Length", contentLength.getValue());
      }
      is = method.getResponseBodyAsStream();
      // The body is streamed straight to the client as it arrives rather than loaded into memory
      // first.
      IOUtils.copy(is, resp.getOutputStream());
    } catch (URISyntaxException e) {
      // Only a malformed target gets 400; IOExceptions from the fetch propagate to the container
      // after the finally block runs.
      LOG.warn("Invalid uri: " + target, e);
      resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
    } finally {
      IOUtils.closeQuietly(is);
      if (method != null) {
        method.releaseConnection();
      }
    }
  }

  protected boolean isBadURI(URI uri) {
    return URIHelper.isBadURI(uri);
  }

  protected boolean isBadContentType(String contentType) {
    // The prefix check ignores case, so "IMAGE/PNG" passes, while null, a blank value or "image"
    // without the slash fails.
    return StringUtils.isBlank(contentType) || !contentType.toLowerCase().startsWith("image/");
  }

  protected long parseDateHeader(Header header) {
    if (header == null) {
      return -1;
    }
    String value = header.getValue();
    if (value == null || StringUtils.isBlank(value)) {
      return -1;
    }
    for (int i = 0; i < DATE_PATTERNS.length; i++) {
      // A new SimpleDateFormat is made for each attempt because the class is not thread-safe and
      // one servlet instance serves concurrent requests. Locale.US makes English day and month
      // names parse whatever the server locale is.
      DateFormat df = new SimpleDateFormat(DATE_PATTERNS[i], Locale.US);
      try {
        Date date = df.parse(value);
        if (date == null) {
          continue;
        }
        return date.getTime();
      } catch (ParseException pe) {
        continue;
      }
    }
    LOG.warn("Failed parse Date Header: " + header.getName() + "=" + value);
    return -1;
  }

  protected boolean isLoggedIn() {
    S2Container container = SingletonS2ContainerFactory.getContainer();
    UserSession userSession = (UserSession) container.getComponent(UserSession.class);
    // The user counts as logged in only when the container returns a session component whose user
    // is set.
    return userSession != null && userSession.getUser() != null;
  }
}
