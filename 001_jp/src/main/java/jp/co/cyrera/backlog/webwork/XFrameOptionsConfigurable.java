package jp.co.cyrera.backlog.webwork;

import javax.servlet.http.HttpServletRequest;

/**
 * To configure the X-Frame-Options HTTP header for a particular action, implement this interface
 * in your action class.
 */
public interface XFrameOptionsConfigurable {
    /**
     * SAMEORIGIN lets only same-origin pages frame the response; override to vary it per request.
     */
    default String getXFrameOptions(HttpServletRequest request) {
        return "SAMEORIGIN";
    }
}
