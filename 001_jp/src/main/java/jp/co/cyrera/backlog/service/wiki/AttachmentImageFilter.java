/*
 * Replaces each "#image(...)" tag in wiki text with an HTML img element. The argument is
 * classified in order. A digit run is an attachment id, and text matching URL_REGXP is an external
 * image. Anything else is a file name, looked up first among the saved attachments of the target
 * in the context's AttachmentImageInfo and then among the temporary uploads of its upload session.
 * getPattern and the three render methods are the hooks a subclass overrides to reuse render with
 * another tag and other markup, and a tag that cannot be resolved stays as written.
 */
package jp.co.cyrera.backlog.service.wiki;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.cyrera.backlog.dto.AttachmentImageInfo;
import jp.co.cyrera.backlog.dto.AttachmentTarget;
import jp.co.cyrera.backlog.entity.Identity;
import jp.co.cyrera.backlog.service.AttachmentService;
import jp.co.cyrera.backlog.service.PageAttachmentService;
import jp.co.cyrera.backlog.service.PullRequestAttachmentService;
import jp.co.cyrera.backlog.support.upload.UploadHelper;
import jp.co.cyrera.backlog.support.upload.UploadSupport;
import jp.co.cyrera.loom.filter.Filter;
import jp.co.cyrera.loom.filter.FilterContext;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AttachmentImageFilter implements Filter {

    private static final Log      LOG                       = LogFactory.getLog(AttachmentImageFilter.class);

    /**
     * Its outer group is group 2 of the combined pattern and is what renderDirectHtml receives;
     * that method prepends an "h" to it.
     */
    static final String           URL_REGXP                 = "((ttp|ttps):\\/\\/[0-9a-zA-Z\\+\\-\\.\\$,;:&=%\\?!\\*~@#_\\(\\)\\/]+)";
    static final String           IMG_REGXP                 = ".+?\\.(jpg|gif|png|bmp|jpeg|JPG|GIF|PNG|BMP|JPEG)";
    /**
     * The alternatives are tried in order (digits, URL, image name), so text the URL alternative
     * can match is captured through it with group 2 set.
     */
    private static final Pattern  pattern                   = Pattern.compile("#image\\(([0-9]+|" + URL_REGXP + "|"
                                                                      + IMG_REGXP + ")\\)");

    public static final String    EXTERNAL_IMAGE_CSS_CLASS  = "loom-external-image";

    /**
     * Protected so a subclass constructor can swap in its own default; the setter can override
     * either.
     */
    protected String              externalImageCssClass     = EXTERNAL_IMAGE_CSS_CLASS;

    private AttachmentService     attachmentService;
    private PageAttachmentService pageAttachmentService;
    private PullRequestAttachmentService pullRequestAttachmentService;

    public void setAttachmentService(AttachmentService attachmentService) {
        this.attachmentService = attachmentService;
    }

    public void setPageAttachmentService(PageAttachmentService pageAttachmentService) {
        this.pageAttachmentService = pageAttachmentService;
    }

    public void setPullRequestAttachmentService(PullRequestAttachmentService pullRequestAttachmentService) {
        this.pullRequestAttachmentService = pullRequestAttachmentService;
    }

    public void setExternalImageCssClass(String externalImageCssClass) {
        this.externalImageCssClass = externalImageCssClass;
    }

    /**
     * render reads the pattern only through this method, so a subclass returning its own pattern
     * reuses all the matching logic.
     */
    protected java.util.regex.Pattern getPattern() {
        return pattern;
    }

    /**
     * With base path "/b" and an image action name "img", id 7 gives src "/b/img?attachmentId=7".
     */
    protected String renderIdHtml(BacklogFilterContext ctx, AttachmentTarget target, Integer attId) {
        return "<img src=\"" + ctx.getBasePath() + "/" + target.getImageActionName() + "?attachmentId=" + attId
               + "\" />";
    }

    protected String renderTmpHtml(BacklogFilterContext ctx, AttachmentTarget target, UploadSupport.TmpFile tmpFile,
                                   String uploadSessionToken) {
        return "<img src=\"" + ctx.getBasePath() + "/" + target.getImageActionName() + "?tmpId=" + tmpFile.getId()
               + "&uploadSessionToken=" + uploadSessionToken + "\" />";
    }

    protected String renderDirectHtml(BacklogFilterContext ctx, String url) {
        if (url.startsWith("ttps"))
            url = "h" + url;
        else
            url = ctx.getBasePath() + "/proxy/h" + url;
        return "<img src=\"" + url + "\" class=\"" + externalImageCssClass + "\" />";
    }

    public CharSequence render(CharSequence text, FilterContext filterContext) {
        BacklogFilterContext ctx = (BacklogFilterContext) filterContext;

        AttachmentImageInfo imgInfo = ctx.getAttachmentImageInfo();

        // appendReplacement copies the text between matches into sb, so a match skipped with
        // continue or left unreplaced is copied verbatim by the next append or by appendTail.
        Matcher m = getPattern().matcher(text);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            if (StringUtils.isNumeric(m.group(1))) {
                // Without image info there is no target to build an id URL for, so the tag stays
                // as written.
                if (imgInfo == null) {
                    continue;
                }
                // A digit run past int range makes parseInt throw; such a tag stays as written.
                int attId;
                try {
                    attId = Integer.parseInt(m.group(1));
                } catch (NumberFormatException e) {
                    continue;
                }
                m.appendReplacement(sb, renderIdHtml(ctx, imgInfo.target, attId));
            } else if (Pattern.matches(URL_REGXP, m.group(1))) {
                // quoteReplacement makes any "$" or "\" in the URL literal rather than a group
                // reference.
                m.appendReplacement(sb, Matcher.quoteReplacement(renderDirectHtml(ctx, m.group(2))));
            } else {
                boolean find = false;
                String fileName = m.group(1);
                if (imgInfo != null) {
                    Identity att = null;
                    // Only the service for the target's kind is asked; any other target, or a null
                    // service, leaves att null.
                    if (imgInfo.target == AttachmentTarget.ISSUE && attachmentService != null) {
                        att = attachmentService.findByIssueIdAndName(imgInfo.targetId, fileName);
                    } else if (imgInfo.target == AttachmentTarget.WIKI && pageAttachmentService != null) {
                        att = pageAttachmentService.findByPageIdAndName(imgInfo.targetId, fileName);
                    } else if (imgInfo.target == AttachmentTarget.PULL_REQUEST && pullRequestAttachmentService != null) {
                        att = pullRequestAttachmentService.findByPullRequestIdAndName(imgInfo.targetId, fileName);
                    }
                    if (att != null) {
                        find = true;
                        m.appendReplacement(sb, renderIdHtml(ctx, imgInfo.target, att.getId()));
                    }

                    // A saved attachment wins over a temporary upload with the same name; the
                    // upload session is consulted only when no saved one was found.
                    if (!find) {
                        String uploadSessionToken = imgInfo.uploadSessionToken;
                        if (uploadSessionToken != null) {
                            UploadSupport uploadSupport = UploadHelper.getUploadSupport(uploadSessionToken);
                            UploadSupport.TmpFile tmpFile = uploadSupport.getTmpFileByName(fileName);
                            // If neither lookup finds the name, no replacement is made and the tag
                            // stays in the text.
                            if (tmpFile != null) {
                                m.appendReplacement(sb, renderTmpHtml(ctx, imgInfo.target, tmpFile, uploadSessionToken));
                            }
                        }
                    }
                }
            }
        }
        m.appendTail(sb);

        return sb.toString();
    }
}
