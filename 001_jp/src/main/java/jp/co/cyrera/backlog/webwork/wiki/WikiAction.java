/*
 * Exposes wiki-text rendering and text-formatting-engine lookups to templates, with each method
 * delegating to WikiService. The rendering methods differ in the attachment target they build.
 * Issue methods use the ISSUE target with the issue id, renderWikiPage uses WIKI with the page id,
 * and the two plain overloads pass no target. Label and rule lookups pick the engine for a space
 * or a project and return one of its localized strings.
 */
package jp.co.cyrera.backlog.webwork.wiki;

import java.util.Collection;

import jp.co.cyrera.backlog.dto.AttachmentImageInfo;
import jp.co.cyrera.backlog.dto.AttachmentTarget;
import jp.co.cyrera.backlog.entity.Project;
import jp.co.cyrera.backlog.entity.Space;
import jp.co.cyrera.backlog.service.WikiService;
import jp.co.cyrera.backlog.service.wiki.BacklogFilterContext;
import jp.co.cyrera.backlog.service.wiki.TextRenderingEngine;
import jp.co.cyrera.backlog.webwork.BaseAction;

public class WikiAction extends BaseAction {

    private static final long serialVersionUID = 2356049926874050337L;

    private WikiService wikiService;

    public void setWikiService(WikiService wikiService) {
        this.wikiService = wikiService;
    }

    public String render(String text, Space space) {
        return wikiService.render(text, space);
    }

    public String render(String text, Project project) {
        return wikiService.render(text, project);
    }

    public String renderIssueWithChecklist(String text, Project project, Integer issueId) {
        AttachmentImageInfo imgInfo = new AttachmentImageInfo(AttachmentTarget.ISSUE, issueId, null);
        // Turns on the check-list flag and passes a new, empty filter context on every call; no
        // upload session token is given.
        return wikiService.render(text, project, BacklogFilterContext.CHECK_LIST_ENABLED, imgInfo, new BacklogFilterContext());
    }

    public String renderIssueWithUploadToken(String text, Project project, Integer issueId, String uploadSessionToken) {
        // Same as renderIssueWithChecklist, except that the upload session token goes into the
        // image info.
        AttachmentImageInfo imgInfo = new AttachmentImageInfo(AttachmentTarget.ISSUE, issueId, uploadSessionToken);
        return wikiService.render(text, project, BacklogFilterContext.CHECK_LIST_ENABLED, imgInfo, new BacklogFilterContext());
    }

    public String renderWikiPage(String text, Project project, Integer wikiId) {
        AttachmentImageInfo imgInfo = new AttachmentImageInfo(AttachmentTarget.WIKI, wikiId, null);
        // Wiki pages go through renderWikiPage rather than the flagged render overload, and no
        // upload token is passed.
        return wikiService.renderWikiPage(text, project, imgInfo);
    }

    public Collection<TextRenderingEngine> getAllTextRenderingEngines() {
        return wikiService.getAllTextRenderingEngines();
    }

    public String getRenderingEngineLabel(Space space) {
        TextRenderingEngine engine = wikiService.getTextRenderingEngine(space);
        return engine.getLocalizedLabel();
    }

    public String getRenderingEngineLabel(Project project) {
        TextRenderingEngine engine = wikiService.getTextRenderingEngine(project);
        return engine.getLocalizedLabel();
    }

    public String getTextFormattingRule(Space space) {
        TextRenderingEngine engine = wikiService.getTextRenderingEngine(space);
        return engine.getTextFormattingRule();
    }

    public String getTextFormattingRule(Project project) {
        TextRenderingEngine engine = wikiService.getTextRenderingEngine(project);
        return engine.getTextFormattingRule();
    }

    public String getUseSpaceSettingLabel() {
        Space space = getCurrentSpace();
        TextRenderingEngine engine = wikiService.getTextRenderingEngine(space);
        // Always uses the current space's engine; its localized label fills the argument of the
        // lbl.textFormattingRule.spacesetting message.
        return getText("lbl.textFormattingRule.spacesetting", engine.getLocalizedLabel());
    }

}
