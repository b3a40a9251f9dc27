/*
 * Declares text rendering for user-written text. render turns source text into output using the
 * formatting rule of a space or a project, and its overloads add checklist support, attachment
 * images, a filter context or an explicit engine. renderWikiPage and renderWikiPageAsPdf handle
 * whole pages. The other methods pick a TextRenderingEngine by space, project or file name, list
 * all engines, and give or check formatting rule names.
 */
package jp.co.cyrera.backlog.service;

import java.util.Collection;

import jp.co.cyrera.backlog.dto.AttachmentImageInfo;
import jp.co.cyrera.backlog.entity.Page;
import jp.co.cyrera.backlog.entity.Project;
import jp.co.cyrera.backlog.entity.Space;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.service.wiki.BacklogFilterContext;
import jp.co.cyrera.backlog.service.wiki.TextRenderingEngine;

public interface WikiService {

	public String getDefaultTextFormattingRule();

	public String getEmptyTextFormattingRule();

	public String render(String text, Integer spaceId);

	public String render(String text, Space space);

	public String render(String text, Project project);

	public String render(String text, Project project, boolean checklistEnabled);

	public String render(String text, Project project, boolean checklistEnabled, AttachmentImageInfo attachmentImageInfo, BacklogFilterContext ctx);

	public String render(String text, Project project, TextRenderingEngine engine);

	public String render(String text, Project project, BacklogFilterContext ctx);

	public String renderWikiPage(String text, Project project, AttachmentImageInfo attachmentImageInfo);

	public TextRenderingEngine getTextRenderingEngine(Space space);

	public TextRenderingEngine getTextRenderingEngine(Project project);

	/**
	 * The PDF is returned as one byte array, so the whole file is held in memory.
	 */
	public byte[] renderWikiPageAsPdf(User loginUser, Page page, Project project, AttachmentImageInfo attachmentImageInfo);

	public TextRenderingEngine findTextRenderingEngineForFile(String filename);

	public Collection<TextRenderingEngine> getAllTextRenderingEngines();

	public boolean isValidTextFormattingRule(String textFormattingRule);
}
