/*
 * Renders Markdown text to HTML by asking the injected factory for a MarkdownProcessor and
 * wrapping its output in a div with class markdown-body. render reads the BacklogContext from the
 * S2 container and casts its filter context to BacklogFilterContext. renderForMail produces the
 * same markup but takes both contexts from its caller and never uses the container. Both setters
 * must run before render is called.
 */
package jp.co.cyrera.backlog.service.wiki.impl;

import jp.co.cyrera.backlog.context.BacklogContext;
import jp.co.cyrera.backlog.service.wiki.BacklogFilterContext;
import jp.co.cyrera.backlog.service.wiki.impl.markdown.MarkdownProcessor;
import jp.co.cyrera.backlog.service.wiki.impl.markdown.MarkdownProcessorFactory;
import jp.co.cyrera.loom.filter.FilterContext;

import org.seasar.framework.container.S2Container;

public class MarkdownTextRenderingEngine extends AbstractTextRenderingEngine {

    private MarkdownProcessorFactory markdownProcessorFactory;
    private S2Container container;

    /**
     * @param markdownProcessorFactory the markdownProcessorFactory to set
     */
    public void setMarkdownProcessorFactory(MarkdownProcessorFactory markdownProcessorFactory) {
        this.markdownProcessorFactory = markdownProcessorFactory;
    }

    public void setS2Container(S2Container conteiner) {
        this.container = conteiner;
    }

    protected BacklogContext getBacklogContext() {
        return (BacklogContext) container.getComponent(BacklogContext.class);
    }

    @Override
    public String render(String str, FilterContext ctx) {
        // Null or empty input is returned as is, before the container or the factory is touched.
        if (str == null || str.length() == 0) {
            return str;
        }
        // ctx must be a BacklogFilterContext, or this cast throws ClassCastException.
        MarkdownProcessor markownProcessor = markdownProcessorFactory.create(getBacklogContext(), (BacklogFilterContext) ctx);
        String html = markownProcessor.markdownToHtml(str);
        return "<div class=\"markdown-body\">" + html + "</div>";
    }

    /**
     * メール用 Markdownレンダリング
     */
    public String renderForMail(String str, BacklogContext backlogContext, BacklogFilterContext ctx) {
        if (str == null || str.length() == 0) {
            return str;
        }
        MarkdownProcessor markownProcessor = markdownProcessorFactory.create(backlogContext, ctx);
        String html = markownProcessor.markdownToHtml(str);
        return "<div class=\"markdown-body\">" + html + "</div>";
    }
}
