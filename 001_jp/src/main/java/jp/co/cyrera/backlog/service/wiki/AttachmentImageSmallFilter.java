/*
 * Reuses AttachmentImageFilter's render for "#thumbnail(...)" tags by overriding getPattern and
 * the three render hooks. Saved attachments and external images become thumbnails linked to the
 * full file or URL in a new window, while temporary uploads get a thumbnail without a link.
 */
package jp.co.cyrera.backlog.service.wiki;

import java.util.regex.Pattern;

import jp.co.cyrera.backlog.dto.AttachmentTarget;
import jp.co.cyrera.backlog.support.upload.UploadSupport;

public class AttachmentImageSmallFilter extends AttachmentImageFilter {

    public static final String INTERNAL_IMAGE_CSS_CLASS  = "loom-internal-image-thumbnail";
    public static final String EXTERNAL_IMAGE_CSS_CLASS  = "loom-external-image-thumbnail";

    /**
     * Same three alternatives as the parent's pattern, so the group numbers the inherited render
     * reads stay valid.
     */
    private static final Pattern pattern                = Pattern.compile("#thumbnail\\(([0-9]+|" + URL_REGXP
                                                                   + "|" + IMG_REGXP + ")\\)");
    private String               internalImageCssClass  = INTERNAL_IMAGE_CSS_CLASS;

    public void setInternalImageCssClass(String internalImageCssClass) {
        this.internalImageCssClass = internalImageCssClass;
    }

    /**
     * Replaces the parent's field default; setExternalImageCssClass can still override it
     * afterwards.
     */
    public AttachmentImageSmallFilter() {
        externalImageCssClass = EXTERNAL_IMAGE_CSS_CLASS;
    }

    protected Pattern getPattern() {
        return pattern;
    }

    /**
     * Link and image share one query and differ only in action: getActionName for the link,
     * getImageActionName for the image.
     */
    protected String renderIdHtml(BacklogFilterContext ctx, AttachmentTarget target, Integer attId) {
        String q = "?attachmentId=" + attId;
        String link = ctx.getBasePath() + "/" + target.getActionName() + q;
        String img = ctx.getBasePath() + "/" + target.getImageActionName() + q;
        return "<a href=\"" + link + "\" target=\"_blank\"><img src=\"" + img + "\" class=\""
               + internalImageCssClass + "\" /></a>";
    }

    protected String renderTmpHtml(BacklogFilterContext ctx, AttachmentTarget target, UploadSupport.TmpFile tmpFile,
                                   String uploadSessionToken) {
        String q = "?tmpId=" + tmpFile.getId() + "&uploadSessionToken=" + uploadSessionToken;
        String img = ctx.getBasePath() + "/" + target.getImageActionName() + q;
        return "<img src=\"" + img + "\" class=\"" + internalImageCssClass + "\" />";
    }

    /**
     * The link always points at the direct URL with "h" restored; only the img src goes through
     * the proxy when the text does not start with "ttps".
     */
    protected String renderDirectHtml(BacklogFilterContext ctx, String url) {
        if (url.startsWith("ttps")) {
            return "<a href=\"h" + url + "\" target=\"_blank\"><img src=\"h" + url + "\" class=\""
                   + externalImageCssClass + "\" /></a>";
        } else {
            return "<a href=\"h" + url + "\" target=\"_blank\"><img src=\"" + ctx.getBasePath() + "/proxy/h"
                   + url + "\" class=\"" + externalImageCssClass + "\" /></a>";
        }
    }
}
