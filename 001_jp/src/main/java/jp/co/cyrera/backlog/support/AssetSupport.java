/*
 * Builds URLs for static assets, using a CDN base when one is set and otherwise the application
 * context path. The constructor normalizes its three settings once so getAssetPath can join them
 * with single slashes: context paths gain a leading slash and lose one trailing slash, and the CDN
 * URL loses a trailing slash.
 */
package jp.co.cyrera.backlog.support;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * アセットに関するユーティリティクラスです。
 */
public class AssetSupport {

    private static final Log LOG = LogFactory.getLog(AssetSupport.class);

    private String cdnUrl;

    private String cdnContextPath;

    private String appContextPath;

    public AssetSupport(String cdnUrl, String cdnContextPath, String appContextPath) {
        // 末尾の「/」とっておく
        this.cdnUrl = removeTrailingSlash(cdnUrl);
        // A context of "/" becomes "" here, so a root CDN context turns the CDN branch of
        // getAssetPath off and a root app context gives root-relative paths; a null argument
        // throws NullPointerException in these helpers.
        this.cdnContextPath = removeTrailingSlash(ensureLeadingSlash(cdnContextPath));
        this.appContextPath = removeTrailingSlash(ensureLeadingSlash(appContextPath));

        LOG.info("AssetSupport initialized [cdnUrl=" + this.cdnUrl + ",cdnContextPath="
                + this.cdnContextPath + ",appContextPath=" + this.appContextPath + "]");
    }

    private String removeTrailingSlash(String s) {
        // NOTE:末尾の「/」とっておく
        if (s.endsWith("/")) {
            return StringUtils.removeEnd(s, "/");
        } else {
            return s;
        }
    }

    private String ensureLeadingSlash(String s) {
        // NOTE:先頭の「/」を保証する
        if (!s.startsWith("/")) {
            return "/" + s;
        } else {
            return s;
        }
    }

    public String getAssetBasePath() {
        return getAssetPath("");
    }

    public String getAssetPath(String path) {
        String slashedPath;
        if (StringUtils.isEmpty(path)) {
            slashedPath = "";
        } else {
            slashedPath = ensureLeadingSlash(path);
        }

        String url;
        // Example: cdnUrl "U", cdnContextPath "/assets" and path "css/a.css" give
        // "U/assets/css/a.css"; with no CDN and appContextPath "/app" the result is
        // "/app/css/a.css"; an empty path yields just the base.
        if (StringUtils.isNotBlank(cdnUrl) && StringUtils.isNotBlank(cdnContextPath)) {
            url = cdnUrl + cdnContextPath + slashedPath;
        } else if (StringUtils.isNotEmpty(appContextPath)) {
            url = appContextPath + slashedPath;
        } else {
            url = slashedPath;
        }
        return url;
    }

}
