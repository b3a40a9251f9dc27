/*
 * Builds webcal calendar feed URLs for a user's own issues and for a project's milestones, and
 * generates the random key that can be attached to them. The public methods take the base URL and
 * local port from the request and pass them to package-level overloads. Those overloads rewrite
 * the scheme to webcal, append the feed path, and add a key query parameter only when the user's
 * setting exists and enables the private address.
 */
package jp.co.cyrera.backlog.util;

import java.security.SecureRandom;

import javax.servlet.http.HttpServletRequest;

import jp.co.cyrera.backlog.entity.Project;
import jp.co.cyrera.backlog.entity.User;

import org.apache.commons.lang.RandomStringUtils;

public class PrivateAddressUtil {
    
    public static String getCalendarUrl(final User user, final HttpServletRequest request) {
        final StringBuffer url = ServletUtil.getBaseUrl(request);
        final int port = request.getLocalPort();
        return getCalendarUrl(url, port, user);
    }
    
    static String getCalendarUrl(final StringBuffer url, final int port, final User user) {
        convertWebCalUrl(url, port);
        url.append("/ical/myissues.ics");
        if (user.getUserSetting() != null && user.getUserSetting().getUsePrivateAddress()) {
            url.append("?key=").append(user.getUserSetting().getPrivateAddressKey());
        }
        
        return url.toString();
    }
    
    /**
     * Replaces everything before "://" with "webcal" in the buffer itself, so the buffer must
     * contain "://"; otherwise the replace range is invalid.
     */
    private static void convertWebCalUrl(final StringBuffer url, final int port) {
        final int hostStartPos = url.indexOf("://");
        int hostEndPos = url.indexOf("/", hostStartPos + 3);
        if (hostEndPos == -1) {
            hostEndPos = url.length();
        }
        url.replace(0, hostStartPos, "webcal");
    }
    
    /**
     * Hashes the user id, the current time in milliseconds and 128 random letters or digits from a
     * SecureRandom with SHA-512, so repeated calls for one user give different keys.
     */
    public static String createPrivateAddressKey(final Integer userId) {
        final String data = userId + "_" + System.currentTimeMillis() + "_"
                + RandomStringUtils.random(128, 0, 0, true, true, null, new SecureRandom());
        return DigestUtil.stringToSHA512Digest(data);
    }
    
    public static String getMilestoneCalendarUrl(final User user, final Project project, final HttpServletRequest request) {
        final StringBuffer url = ServletUtil.getBaseUrl(request);
        final int port = request.getLocalPort();
        return getMilestoneCalendarUrl(url, port, user, project);
    }
    
    static String getMilestoneCalendarUrl(final StringBuffer url, final int port, final User user,
            final Project project) {
        convertWebCalUrl(url, port);
        url.append("/ical/");
        url.append(project.getKey());
        url.append("/");
        url.append("milestones.ics");
        if (user.getUserSetting() != null && user.getUserSetting().getUsePrivateAddress()) {
            url.append("?key=").append(user.getUserSetting().getPrivateAddressKey());
        }
        return url.toString();
    }
    
}
