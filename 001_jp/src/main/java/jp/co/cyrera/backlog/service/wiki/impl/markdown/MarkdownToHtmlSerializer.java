/*
 * Renders a pegdown Markdown tree to HTML with extra features: numbered header anchors, a
 * generated table of contents, strikethrough, checklists, attachment-backed image and link
 * references, and wiki, issue and pull-request links. toHtml first numbers every header into
 * headerMap, and the header and contents visitors then read that map, so they depend on toHtml
 * running first. Links and images go through BacklogLinkRenderer, which marks external targets and
 * escapes hrefs. printLink or printImageTag then drops any URL whose scheme is not allowed. Raw
 * inline HTML is discarded except line breaks and extension nodes.
 */
package jp.co.cyrera.backlog.service.wiki.impl.markdown;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.cyrera.backlog.context.BacklogContext;
import jp.co.cyrera.backlog.dto.AttachmentImageInfo;
import jp.co.cyrera.backlog.dto.AttachmentTarget;
import jp.co.cyrera.backlog.entity.Identity;
import jp.co.cyrera.backlog.entity.Project;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.service.AttachmentService;
import jp.co.cyrera.backlog.service.PageAttachmentService;
import jp.co.cyrera.backlog.service.PageService;
import jp.co.cyrera.backlog.service.ProjectService;
import jp.co.cyrera.backlog.service.PullRequestAttachmentService;
import jp.co.cyrera.backlog.service.wiki.BacklogFilterContext;
import jp.co.cyrera.backlog.support.UserSession;
import jp.co.cyrera.backlog.support.upload.UploadHelper;
import jp.co.cyrera.backlog.support.upload.UploadSupport;
import jp.co.cyrera.backlog.util.EncodeUtil;
import jp.co.cyrera.backlog.util.UserSessionUtil;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.pegdown.LinkRenderer;
import org.pegdown.ToHtmlSerializer;
import org.pegdown.VerbatimSerializer;
import org.pegdown.ast.AutoLinkNode;
import org.pegdown.ast.CodeNode;
import org.pegdown.ast.ExpImageNode;
import org.pegdown.ast.ExpLinkNode;
import org.pegdown.ast.HeaderNode;
import org.pegdown.ast.InlineHtmlNode;
import org.pegdown.ast.ListItemNode;
import org.pegdown.ast.MailLinkNode;
import org.pegdown.ast.Node;
import org.pegdown.ast.RefImageNode;
import org.pegdown.ast.RefLinkNode;
import org.pegdown.ast.ReferenceNode;
import org.pegdown.ast.RootNode;
import org.pegdown.ast.SpecialTextNode;
import org.pegdown.ast.StrongEmphSuperNode;
import org.pegdown.ast.TextNode;
import org.pegdown.ast.WikiLinkNode;
import org.seasar.framework.container.S2Container;
import org.seasar.framework.container.factory.SingletonS2ContainerFactory;

public class MarkdownToHtmlSerializer extends ToHtmlSerializer {

    /**
     * Matches a whole wiki-link text such as "ABC-12": group 1 is the project key and group 2 the
     * issue number, which cannot start with 0.
     */
    private static final Pattern ISSUE_KEY_PATTERN = Pattern.compile("([A-Z0-9\\_]+)-([1-9][0-9]*)");

    /**
     * Matches texts like "ABC/repo-name#3": group 1 is the project key, group 2 the repository
     * name and group 3 the pull request number.
     */
    private static final Pattern PULL_REQUEST_KEY_PATTERN = Pattern.compile("([A-Z0-9_]+)/([A-Za-z0-9_\\-\\.]+)#([1-9][0-9]*)");

    /**
     * Captures the letters before the first colon as the scheme; a URL that does not begin with
     * letters and a colon does not match.
     */
    private static final Pattern URI_SCHEME_PATTERN = Pattern.compile("^([a-zA-Z]+):.*");

    /**
     * Schemes allowed in text links, compared against the lowercased scheme.
     */
    private static final String[] ALLOW_TEXTLINK_SCHEMES = {"http", "https", "ftp", "mailto"};

    private static final List<String> ALLOW_TEXTLINK_SCHEMES_LIST = Arrays.asList(ALLOW_TEXTLINK_SCHEMES);

    /**
     * Images accept only these two schemes; any other scheme costs the image its src.
     */
    private static final String[] ALLOW_IMAGELINK_SCHEMES = {"http", "https"};

    private static final List<String> ALLOW_IMAGELINK_SCHEMES_LIST = Arrays.asList(ALLOW_IMAGELINK_SCHEMES);

    private final BacklogFilterContext backlogFilterContext;
    /**
     * Maps each header, in document order, to its 1-based anchor number; rebuilt on every toHtml
     * call and read by the header and contents visitors.
     */
    private Map<HeaderNode, String> headerMap;

    public MarkdownToHtmlSerializer(BacklogContext backlogContext, BacklogFilterContext backlogFilterContext, ProjectService projectService, PageService pageService, Map<String, VerbatimSerializer> verbatimSerializers) {
        super(new BacklogLinkRenderer(backlogContext, backlogFilterContext, projectService, pageService), verbatimSerializers);
        this.backlogFilterContext = backlogFilterContext;
    }

    @Override
    public String toHtml(RootNode astRoot) {
        // Must run before super.toHtml so that a contents node placed above later headers can
        // still list them.
        headerMap = collectHeaderNodes(astRoot, new LinkedHashMap<>());
        return super.toHtml(astRoot);
    }

    /**
     * Walks the tree depth first but does not search inside a header, so a header nested in a
     * header is never numbered. Each number is the map size plus one at insertion, so the third
     * header found gets "3".
     */
    private Map<HeaderNode, String> collectHeaderNodes(Node node, Map<HeaderNode, String> headerMap) {
        if (node instanceof HeaderNode) {
            headerMap.put((HeaderNode) node, String.valueOf(headerMap.size() + 1));
        } else {
            List<Node> children = node.getChildren();
            if (children != null) {
                for (Node child : children) {
                    collectHeaderNodes(child, headerMap);
                }
            }
        }
        return headerMap;
    }

    @Override
    public void visit(Node node) {
        // A contents node prints the table of contents in its place and is not rendered itself.
        if (node instanceof jp.co.cyrera.backlog.service.wiki.impl.markdown.ContentsNode) {
            printContents();
        } else {
            super.visit(node);
        }
    }

    // Based on ToHtmlSerializer#visit (StrongEmphSuperNode node)
    @Override
    public void visit(StrongEmphSuperNode node) {
        // only closed "~~" nodes become <del>; everything else is handled by the base class.
        if (node.isClosed() && "~~".equals(node.getChars())) {
            printTag(node, "del");
            return;
        }
        super.visit(node);
    }

    /**
     * Turns the collected headers into nested lists (the list class is omitted here). Levels 1, 2,
     * 2 give <ul><li>A<ul><li>B</li><li>C</li></ul></li></ul>. Levels 2, 1 give <ul><li
     * class="empty"><ul><li>A</li></ul></li><li>B</li></ul>, where the empty item fills the
     * skipped level. With no headers nothing is printed.
     */
    private void printContents() {
        // Prepare a list
        List<Map.Entry<HeaderNode, String>> entries = new ArrayList<>(headerMap.entrySet());

        int lastLevel = 0;
        for (int i = 0; i < entries.size(); i++) {
            Map.Entry<HeaderNode, String> entry = entries.get(i);
            HeaderNode header = entry.getKey();
            // Opens one list for each level gained; intermediate levels get an "empty" item, so a
            // first header of level 3 yields three nested lists with two empty items.
            int levelDiffFromBefore = header.getLevel() - lastLevel;
            if (levelDiffFromBefore > 0) {
                for (int j = 0; j < levelDiffFromBefore; j++) {
                    this.printer.print("<ul class=\"loom-table-of-content\">");
                    if (j == levelDiffFromBefore - 1) {
                        this.printer.print("<li>");
                    } else {
                        this.printer.print("<li class=\"empty\">");
                    }
                }

            } else if (levelDiffFromBefore <= 0) {
                // For the same or a shallower level only a new item opens, because the previous
                // iteration already closed the deeper lists.
                this.printer.print("<li>");
            }
            this.printer.print("<a");
            printAttribute("href", "#loom-header-" + entry.getValue());
            this.printer.print(">");
            // Only plain and special text children become link text, HTML-escaped; emphasis, code
            // or links inside a heading are left out of the contents.
            for (Node node : header.getChildren()) {
                if (node instanceof SpecialTextNode) {
                    this.printer.print(StringEscapeUtils.escapeHtml(((SpecialTextNode) node).getText()));
                } else if (node instanceof TextNode) {
                    this.printer.print(StringEscapeUtils.escapeHtml(((TextNode) node).getText()));
                }
            }
            this.printer.print("</a>");
            // get <ul> difference
            lastLevel = header.getLevel();
            int levelDiffToAfter;
            if (i < entries.size() - 1) {
                Map.Entry<HeaderNode, String> nextEntry = entries.get(i + 1);
                HeaderNode nextHeader = nextEntry.getKey();
                int nextLevel = nextHeader.getLevel();
                levelDiffToAfter = lastLevel - nextLevel;
            } else {
                // After the last header its full level is closed, which brings the nesting back to
                // zero.
                levelDiffToAfter = lastLevel;
            }
            // print like this <li>hoge</li></ul></li>
            if (levelDiffToAfter > 0) {
                for (int j = 0; j < levelDiffToAfter; j++) {
                    this.printer.print("</li>").print("</ul>");
                }
                // When another header follows, the item that held the closed lists is closed too,
                // so the next header becomes its sibling.
                if (i != entries.size() - 1) {
                    this.printer.print("</li>");
                }
            } else if (levelDiffToAfter == 0) {
                // A deeper next header gets no close here, so its list nests inside this
                // still-open item.
                this.printer.print("</li>");
            }
        }
    }

    public void visit(HeaderNode node) {
        String tag = "h" + node.getLevel();
        printer.print('<').print(tag);

        // Uses the number assigned in toHtml, so this id matches the contents anchor
        // "#loom-header-N".
        printAttribute("id", "loom-header-" + headerMap.get(node));

        printer.print('>');
        visitChildren(node);
        printer.print('<').print('/').print(tag).print('>');
    }

    /**
     * Writes the value without escaping it.
     */
    private void printAttribute(String name, String value) {
        this.printer.print(' ').print(name).print('=').print('"').print(value).print('"');
    }

    // EXTENSION

    @Override
    public void visit(ExpImageNode node) {
        String text = printChildrenToString(node);
        // The alt text is HTML-escaped and then JavaScript-escaped before the renderer builds the
        // rendering.
        String escapedAlt = StringEscapeUtils.escapeJavaScript(StringEscapeUtils.escapeHtml(text));
        printImageTag(linkRenderer.render(node, escapedAlt));
    }

    @Override
    public void visit(RefImageNode node) {
        // an unresolved reference key is looked up as an attachment id, an attachment name
        // or a temporarily uploaded file name before falling back to the default rendering.
        String text = printChildrenToString(node);
        // Without an explicit reference key, the image text itself serves as the key.
        String key = node.referenceKey != null ? printChildrenToString(node.referenceKey) : text;
        ReferenceNode refNode = references.get(normalize(key));

        AttachmentImageInfo imgInfo = backlogFilterContext.getAttachmentImageInfo();
        if (refNode == null && imgInfo != null) {
            // A numeric key is used as an attachment id without any lookup; key "12" gives
            // basePath + "/" + the target's image action name + "?attachmentId=12".
            if (StringUtils.isNumeric(key)) {
                String url = backlogFilterContext.getBasePath() + "/" + imgInfo.target.getImageActionName() + "?attachmentId=" + key;
                ExpImageNode expImageNode = new ExpImageNode(text, url, new TextNode(text));
                visit(expImageNode);
                return;
            } else {
                // Otherwise the name is looked up among the attachments of the target issue, wiki
                // page or pull request; any other target type finds nothing here.
                S2Container container = SingletonS2ContainerFactory.getContainer();
                Identity att = null;
                if (imgInfo.target == AttachmentTarget.ISSUE) {
                    AttachmentService svc = (AttachmentService) container.getComponent(AttachmentService.class);
                    att = svc.findByIssueIdAndName(imgInfo.targetId, key);

                } else if (imgInfo.target == AttachmentTarget.WIKI) {
                    PageAttachmentService svc = (PageAttachmentService) container.getComponent(PageAttachmentService.class);
                    att = svc.findByPageIdAndName(imgInfo.targetId, key);
                } else if (imgInfo.target == AttachmentTarget.PULL_REQUEST) {
                    PullRequestAttachmentService svc = (PullRequestAttachmentService) container.getComponent(PullRequestAttachmentService.class);
                    att = svc.findByPullRequestIdAndName(imgInfo.targetId, key);
                }
                if (att != null) {
                    String url = backlogFilterContext.getBasePath() + "/" + imgInfo.target.getImageActionName() + "?attachmentId=" + att.getId();
                    ExpImageNode expImageNode = new ExpImageNode(text, url, new TextNode(text));
                    visit(expImageNode);
                    return;

                }

                // Last resort: a file uploaded in the current upload session, addressed by its
                // temporary id together with the session token.
                String token = imgInfo.uploadSessionToken;
                if (StringUtils.isNotEmpty(token)) {
                    UploadSupport us = UploadHelper.getUploadSupport(token);
                    UploadSupport.TmpFile tmpFile = us.getTmpFileByName(key);

                    if (tmpFile != null) {
                        String url =
                            backlogFilterContext.getBasePath() + "/" + imgInfo.target.getImageActionName() + "?tmpId=" + tmpFile.getId() + "&uploadSessionToken=" + token;
                        ExpImageNode expImageNode = new ExpImageNode(text, url, new TextNode(text));
                        visit(expImageNode);
                        return;
                    }
                }
            }
        }
        // Defined references, and keys that nothing matched, keep the default reference-image
        // rendering.
        super.visit(node);
    }

    @Override
    public void visit(RefLinkNode node) {

        // an unresolved numeric reference key is rendered as a download link to that attachment.
        String text = printChildrenToString(node);
        String key = node.referenceKey != null ? printChildrenToString(node.referenceKey) : text;
        ReferenceNode refNode = references.get(normalize(key));

        if (refNode == null) {
            AttachmentImageInfo attachmentImageInfo = backlogFilterContext.getAttachmentImageInfo();
            // Needs a known target so the download action name can be built. Key "12" with text
            // "a.pdf" gives basePath + "/" + the download action + "/12/a.pdf". Non-numeric keys
            // are not resolved by name here, unlike images.
            if (StringUtils.isNumeric(key) && attachmentImageInfo != null && attachmentImageInfo.target != null) {
                String url = backlogFilterContext.getBasePath() + "/" + attachmentImageInfo.target.getDownloadActionName() + "/" + key + "/" + text;
                ExpLinkNode expLinkNode = new ExpLinkNode(text, url, new TextNode(text));
                visit(expLinkNode);
                return;
            }
        }
        super.visit(node);
    }

    @Override
    public void visit(CodeNode node) {

        String tag = "code";
        // The code text is encoded by the printer; the class marks the element as inline code.
        printer.print('<').print(tag).print(" class=\"loom_inner_code\">").printEncoded(node.getText());
        printer.print('<').print('/').print(tag).print('>');
    }

    /* end EXTENSION */

    /* checklist rendering */

    @Override
    public void visit(ListItemNode node) {
        try {
            // The depth counts list items currently being visited, including items nested in a
            // checklist item while its children are rendered to a string. The finally block keeps
            // the count right even when rendering throws.
            listItemDepth++;
            // When checklists are disabled, or an item is nested deeper than five levels, it
            // renders as an ordinary list item.
            if (!backlogFilterContext.getChecklistEnabled() || listItemDepth > MAX_CHECKLIST_DEPTH) {
                super.visit(node);
            } else {
                String text = printChildrenToString(node);
                // Only these exact prefixes, with a lowercase x and a trailing space, make a
                // checklist item; "[X] " or a bare "[ ]" stays a plain item.
                if (text.startsWith("[ ] ") || text.startsWith("[x] ")) {
                    boolean checked = text.startsWith("[x] ");
                    String className = "checklist-" + (checked ? "checked" : "unchecked");
                    this.printer.println();
                    this.printer.print("<li class=\"checklist " + className + "\">");
                    this.printer.print("<div class=\"checklist-content\">");
                    // data-index is the item's position among all checklist items this serializer
                    // has rendered so far, starting at 0.
                    this.printer.print("<input type=\"checkbox\" class=\"checklist-item\" data-index=\"" + checklistCurrentIndex + "\" disabled=\"disabled\" ");
                    if (checked) {
                        this.printer.print("checked=\"checked\" ");
                    }
                    this.printer.print("/>");
                    // Drops the four prefix characters and prints the rest of the already rendered
                    // child HTML.
                    this.printer.print(text.substring(4));
                    this.printer.print("</div>");
                    this.printer.print("</li>");
                    checklistCurrentIndex++;
                } else {
                    super.visit(node);
                }
            }
        } finally {
            listItemDepth--;
        }
    }

    /**
     * Nesting of list-item visits currently in progress, compared against MAX_CHECKLIST_DEPTH.
     */
    private int listItemDepth = 0;
    private static final int MAX_CHECKLIST_DEPTH = 5;

    /**
     * Index given to the next checklist item; it is only ever incremented.
     */
    private int checklistCurrentIndex = 0;

    /* end checklist rendering */

    // Based on ToHtmlSerializer#visit (InlineHtmlNode node)
    // Only <br> tags are kept from raw inline HTML.

    private static Pattern BR_PATTERN = Pattern.compile("<br\\s*/?>");
    /**
     * Shared node that every accepted break tag is rendered as.
     */
    private static InlineHtmlNode BR = new InlineHtmlNode("<br/>");

    @Override
    public void visit(InlineHtmlNode node) {
        // Extension nodes carry generated HTML and are printed unchanged.
        if (node instanceof BacklogExtensionNode) {
            super.visit(node);
        } else {
            // Lowercased so that "<BR>" or "<Br />" also match; the whole text must be a single
            // break tag.
            String tag = node.getText().toLowerCase();
            Matcher matcher = BR_PATTERN.matcher(tag);
            if (matcher.matches()) {
                super.visit(BR);
            } else {
                // Any other raw HTML produces no output at all.
                return;
            }
        }
    }

    @Override
    protected void printImageTag(LinkRenderer.Rendering rendering) {
        // drop the src attribute if the url has a scheme that is not allowed for images
        if (!isAllowUriScheme(rendering.href, ALLOW_IMAGELINK_SCHEMES_LIST) && containColonUrl(rendering.href)) {
            printImageTagWithoutSrc(rendering);
            return;
        }

        // Plain http images are loaded through the proxy route, with the full original URL
        // appended after basePath + "/proxy/".
        if (StringUtils.startsWith(rendering.href, "http://")) {
            String newUrl = backlogFilterContext.getBasePath() + "/proxy/" + rendering.href;
            // The href is HTML-escaped here, and the alt text is repeated as the title.
            super.printImageTag(new LinkRenderer.Rendering(StringEscapeUtils.escapeHtml(newUrl), rendering.text).withAttribute("title", rendering.text));
        } else {
            super.printImageTag(new LinkRenderer.Rendering(StringEscapeUtils.escapeHtml(rendering.href), rendering.text).withAttribute("title", rendering.text));
        }
    }

    /**
     * Keeps the alt text and the other attributes but writes no src, so no image is loaded.
     */
    private void printImageTagWithoutSrc(LinkRenderer.Rendering rendering) {
        this.printer.print("<img");
        printAttribute("alt", rendering.text);
        for (LinkRenderer.Attribute attr : rendering.attributes) {
            printAttribute(attr.name, attr.value);
        }
        this.printer.print(" />");
    }

    protected void printLink(LinkRenderer.Rendering rendering) {
        // Same rule as for images but with the text-link schemes, so mailto links keep their href.
        boolean hiddenHref = !isAllowUriScheme(rendering.href, ALLOW_TEXTLINK_SCHEMES_LIST) && containColonUrl(rendering.href);
        this.printer.print('<').print('a');
        if (!hiddenHref) {
            printAttribute("href", rendering.href);
        }

        for (LinkRenderer.Attribute attr : rendering.attributes) {
            // With the href hidden, the new-window target and the external-link class are skipped;
            // other attributes such as rel are still written.
            if ((hiddenHref && attr.name.equals("target")) || (hiddenHref && attr.name.equals("class") && attr.value.equals("loom-link-another"))) {
                continue;
            }
            printAttribute(attr.name, attr.value);
        }

        // The link text is printed exactly as the renderer produced it.
        this.printer.print('>').print(rendering.text).print("</a>");
    }

    /**
     * Returns false when no scheme prefix matches; "HTTPS:..." is lowercased to "https" and
     * passes.
     */
    private boolean isAllowUriScheme(String uri, List<String> schemes) {
        Matcher matcher = URI_SCHEME_PATTERN.matcher(uri);
        if (!matcher.matches()) {
            // no scheme
            return false;
        }

        String schemeName = matcher.group(1).toLowerCase();
        if (schemes.contains(schemeName)) {
            return true;
        }
        return false;
    }

    /**
     * True for any non-empty URL containing a colon anywhere, unless it starts with the base path;
     * an empty base path gives no such exemption.
     */
    private boolean containColonUrl(String url) {
        if (StringUtils.isEmpty(url)) {
            return false;
        }
        String basePath = backlogFilterContext.getBasePath();
        if (!StringUtils.isEmpty(basePath) && url.startsWith(basePath)) {
            return false;
        }

        if (url.indexOf(":") == -1) {
            return false;
        }
        return true;
    }

    /**
     * Builds the href, text and attributes for each kind of link before the serializer prints
     * them. External targets gain target, rel and class attributes, and hrefs are HTML-escaped.
     */
    static class BacklogLinkRenderer extends LinkRenderer {

        private final BacklogContext backlogContext;
        private final BacklogFilterContext backlogFilterContext;
        private final ProjectService projectService;
        private final PageService pageService;

        BacklogLinkRenderer(BacklogContext backlogContext, BacklogFilterContext backlogFilterContext, ProjectService projectService, PageService pageService) {
            this.backlogContext = backlogContext;
            this.backlogFilterContext = backlogFilterContext;
            this.projectService = projectService;
            this.pageService = pageService;
        }

        @Override
        public Rendering render(MailLinkNode node) {
            // The address is prefixed with "mailto:" for the href and shown as written for the
            // text.
            return new Rendering("mailto:" + node.getText(), node.getText());
        }

        @Override
        public Rendering render(AutoLinkNode node) {
            Rendering rendering = appendAttributeIfExternalLink(node.getText(), super.render(node));
            return replaceEscapeHtml(rendering);
        }

        @Override
        public Rendering render(ExpLinkNode node, String text) {
            Rendering rendering = appendAttributeIfExternalLink(node.url, super.render(node, text));
            return replaceEscapeHtml(rendering);
        }

        @Override
        public Rendering render(RefLinkNode node, String url, String title, String text) {
            Rendering rendering = appendAttributeIfExternalLink(url, super.render(node, url, title, text));
            return replaceEscapeHtml(rendering);
        }

        /**
         * Escapes the href. When the text equals the raw href, as with a bare URL, the text
         * becomes the escaped href too; otherwise the text is kept. All attributes are copied
         * over.
         */
        private Rendering replaceEscapeHtml(Rendering rendering) {
            String href = StringEscapeUtils.escapeHtml(rendering.href);
            Rendering newRendering;
            if (rendering.href.equals(rendering.text)) {
                newRendering = new Rendering(href, href);
            } else {
                newRendering = new Rendering(href, rendering.text);
            }

            for (Attribute attr : rendering.attributes) {
                newRendering = newRendering.withAttribute(attr);
            }
            return newRendering;
        }

        @Override
        public Rendering render(WikiLinkNode node) {
            String text = node.getText();
            // "ABC-12" becomes an issue link only if ABC is one of the current user's projects. A
            // matching key for an unknown project falls through to the wiki page link without
            // trying the pull request pattern.
            Matcher matcher = ISSUE_KEY_PATTERN.matcher(text);
            if (matcher.matches()) {
                String projectKey = matcher.group(1);
                if (existsProject(projectKey)) {
                    String issueKey = projectKey + "-" + matcher.group(2);
                    String url = backlogFilterContext.getBasePath() + "/view/" + issueKey;
                    ExpLinkNode expLinkNode = new ExpLinkNode(issueKey, url, new TextNode(issueKey));
                    return render(expLinkNode, text);
                }
            } else {
                Matcher pullRequestMatcher = PULL_REQUEST_KEY_PATTERN.matcher(text);
                if (pullRequestMatcher.matches()) {
                    String projectKey = pullRequestMatcher.group(1);
                    if (existsProject(projectKey)) {
                        String repoName = pullRequestMatcher.group(2);
                        String number = pullRequestMatcher.group(3);
                        String key = projectKey + "/" + repoName + "#" + number;
                        // For example, "ABC/repo#3" links to basePath +
                        // "/git/ABC/repo/pullRequests/3".
                        String url = backlogFilterContext.getBasePath() + "/git/" + projectKey + "/" + repoName + "/pullRequests/" + number;
                        ExpLinkNode expLinkNode = new ExpLinkNode(key, url, new TextNode(key));
                        return render(expLinkNode, text);
                    }
                }
            }

            // With a current project, any other text links to that project's URL-encoded wiki
            // page, and "deadlink" is chosen as the css when no page of that name exists.
            if (StringUtils.isNotEmpty(backlogFilterContext.getCurrentProjectKey())) {
                int projectId = backlogFilterContext.getCurrentProjectId();
                String projectKey = backlogFilterContext.getCurrentProjectKey();
                String url = backlogFilterContext.getBasePath() + "/wiki/" + projectKey + "/" + EncodeUtil.encodeUrl(text);
                ExpLinkNode expLinkNode = new ExpLinkNode(text, url, new TextNode(text));
                String css = existWikiPage(projectId, text) ? "" : "deadlink";
                return render(expLinkNode, StringEscapeUtils.escapeHtml(text), css);
            }
            // Without a current project, the default wiki link is used with its text HTML-escaped.
            Rendering rendering = super.render(node);
            return new Rendering(rendering.href, StringEscapeUtils.escapeHtml(rendering.text));
        }

        /**
         * The project list is loaded from the session user and cached in the filter context under
         * "existProjects". With no session or user there are no projects and the result is false.
         * Keys are compared exactly, case included.
         */
        private boolean existsProject(String projectKey) {
            @SuppressWarnings("unchecked")
            List<Project> projects = (List<Project>) backlogFilterContext.getParam("existProjects");
            if (projects == null) {
                S2Container container = SingletonS2ContainerFactory.getContainer();
                UserSession userSession = UserSessionUtil.getUserSession(container);
                if (userSession != null) {
                    User user = userSession.getUser();
                    if (user != null) {
                        projects = projectService.findByUserId(user.getId());
                    }
                }
                backlogFilterContext.setParam("existProjects", projects);
            }
            if (projects == null) {
                return false;
            }

            for (Project project : projects) {
                if (project.getKey().equals(projectKey)) {
                    return true;
                }
            }
            return false;
        }

        @SuppressWarnings("unchecked")
        private boolean existWikiPage(int projectId, String wikiName) {
            // Page names are cached by project id string (project 7 under "7"), and the map is
            // stored back after each load so that later links reuse it.
            Map<String, List<String>> pageMap = (Map) backlogFilterContext.getParam("wikiPageMap");
            if (pageMap == null) {
                pageMap = new HashMap<>();
            }
            if (!pageMap.containsKey(String.valueOf(projectId))) {
                List<String> pages = pageService.findPageNamesByProjectId(projectId);
                pageMap.put(String.valueOf(projectId), pages);
                backlogFilterContext.setParam("wikiPageMap", pageMap);
            }
            // True only for an exact page-name match.
            return pageMap.getOrDefault(String.valueOf(projectId), Collections.emptyList()).contains(wikiName);
        }

        /**
         * With an empty base path, only absolute http, https or ftp URLs count as external.
         * Otherwise anything not starting with the base path counts as external, including
         * relative paths such as "page" or "#top".
         */
        private Rendering appendAttributeIfExternalLink(String url, Rendering rendering) {
            if (StringUtils.isEmpty(url)) {
                return rendering;
            }
            String basePath = backlogFilterContext.getBasePath();
            if (StringUtils.isEmpty(basePath)) {
                if (url.startsWith("http://") || url.startsWith("https://") || url.startsWith("ftp://")) {
                    return appendExternalLinkAttribute(rendering);
                } else {
                    return rendering;
                }
            } else if (url.startsWith(basePath)) {
                return rendering;
            } else {
                return appendExternalLinkAttribute(rendering);
            }
        }

        private Rendering appendExternalLinkAttribute(Rendering rendering) {
            return rendering.withAttribute("target", "_blank").withAttribute("rel", "noopener noreferrer").withAttribute("class", "loom-link-another");
        }

        /**
         * Variant used for wiki page links; css carries the class chosen by the caller.
         */
        public Rendering render(ExpLinkNode node, String text, String css) {
            Rendering rendering = appendAttributeIfExternalLink(node.url, super.render(node, text));
            if (StringUtils.isNotEmpty(css)) {
                rendering.withAttribute("class", css);
            }
            return replaceEscapeHtml(rendering);
        }
    }
}
