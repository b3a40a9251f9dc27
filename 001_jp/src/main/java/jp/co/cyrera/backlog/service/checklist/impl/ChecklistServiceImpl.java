/*
 * Toggles one checkbox in an issue description and saves the issue through IssueService. The
 * project's text formatting rule picks the path. For the backlog rule, a regular expression scans
 * list lines. For the markdown rule, the text is parsed with pegdown and a serializer subclass
 * patches the raw source while it walks the list items. In both paths the index counts checkbox
 * items from zero in document order, and an index with no matching item leaves the text as it was.
 * Any other formatting rule also leaves the description unchanged.
 */
package jp.co.cyrera.backlog.service.checklist.impl;

import java.util.Collections;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.cyrera.backlog.context.BacklogContext;
import jp.co.cyrera.backlog.entity.Comment;
import jp.co.cyrera.backlog.entity.Issue;
import jp.co.cyrera.backlog.entity.Project;
import jp.co.cyrera.backlog.entity.Space;
import jp.co.cyrera.backlog.service.IssueService;
import jp.co.cyrera.backlog.service.PageService;
import jp.co.cyrera.backlog.service.ProjectService;
import jp.co.cyrera.backlog.service.WikiService;
import jp.co.cyrera.backlog.service.checklist.ChecklistService;
import jp.co.cyrera.backlog.service.impl.BaseService;
import jp.co.cyrera.backlog.service.wiki.BacklogFilterContext;
import jp.co.cyrera.backlog.service.wiki.TextRenderingEngine;
import jp.co.cyrera.backlog.service.wiki.impl.markdown.BacklogVerbatimSerializer;
import jp.co.cyrera.backlog.service.wiki.impl.markdown.MarkdownParser;
import jp.co.cyrera.backlog.service.wiki.impl.markdown.MarkdownProcessorFactory;
import jp.co.cyrera.backlog.service.wiki.impl.markdown.MarkdownToHtmlSerializer;

import org.pegdown.ParsingTimeoutException;
import org.pegdown.VerbatimSerializer;
import org.pegdown.ast.ListItemNode;
import org.pegdown.ast.RootNode;

public class ChecklistServiceImpl extends BaseService implements
        ChecklistService {

    /**
     * Multiline mode tests each line on its own. Group 1 keeps the run of one to ten dashes or
     * plus signs, and group 2 is the box. For example, the line "-- [ ] buy milk" matches with
     * group 1 equal to "--".
     */
    private static final Pattern pattern = Pattern.compile("(?m)^(-{1,10}|\\+{1,10}) (\\[[ x]\\])");

    /**
     * Injected by the setters below. projectService and wikiService choose the formatting rule,
     * while projectService and pageService are also handed to the markdown serializer.
     */
    private IssueService issueService;
    private WikiService wikiService;
    private ProjectService projectService;
    private PageService pageService;

    /**
     * Supplies a fresh parser for every markdown edit.
     */
    private MarkdownProcessorFactory markdownProcessorFactory;

    public void setIssueService(IssueService issueService) {
        this.issueService = issueService;
    }

    public void setWikiService(WikiService wikiService) {
        this.wikiService = wikiService;
    }

    public void setProjectService(ProjectService projectService) {
        this.projectService = projectService;
    }

    public void setPageService(PageService pageService) {
        this.pageService = pageService;
    }

    public void setMarkdownProcessorFactory(MarkdownProcessorFactory markdownProcessorFactory) {
        this.markdownProcessorFactory = markdownProcessorFactory;
    }

    /**
     * Rewrites the description in place on the given issue, then saves the issue and the empty
     * comment together. The same Comment object is returned, so whatever updateIssueAndComment
     * sets on it reaches the caller.
     */
    @Override
    public Comment changeChecklistInIssueDescription(Space space, Issue issue, int index, boolean checked) {
        Comment comment = new Comment();

        issue.setDescription(
                replaceChecklist(issue.getDescription(), index, checked, issue.getProjectId()));

        issueService.updateIssueAndComment(space, issue, comment, null);

        return comment;
    }

    /**
     * The project is looked up only to get its rendering engine. The rule string is compared with
     * equals, so an unknown or null rule returns content unchanged.
     */
    private String replaceChecklist(String content, int index, boolean checked, Integer projectId) {
        Project project = projectService.getProject(projectId);

        TextRenderingEngine engine = wikiService.getTextRenderingEngine(project);
        if ("backlog".equals(engine.getTextFormattingRule())) {
            return replaceChecklistForBacklog(content, index, checked);
        } else if ("markdown".equals(engine.getTextFormattingRule())) {
            return replaceChecklistForMarkdown(content, index, checked);
        }

        return content;
    }

    /**
     * Counts every match but replaces only the one whose count equals index; appendTail then
     * copies the rest. With index 1, checked true and "- [ ] a\n- [ ] b", the first match is
     * skipped at counter 0 and the second becomes "- [x]", giving "- [ ] a\n- [x] b". A negative
     * or too large index yields the content unchanged.
     */
    private String replaceChecklistForBacklog(String content, int index, boolean checked) {
        Matcher matcher = pattern.matcher(content);
        StringBuffer buffer = new StringBuffer();

        int counter = 0;
        while (matcher.find()) {
            if (counter == index) {
                if (checked) {
                    // $1 puts back the original dash or plus run, so only the box text changes.
                    matcher.appendReplacement(buffer, "$1 [x]");
                } else {
                    matcher.appendReplacement(buffer, "$1 [ ]");
                }
            }
            counter++;
        }

        matcher.appendTail(buffer);
        return buffer.toString();
    }

    /**
     * A new BacklogFilterContext and processor are built per call, so no parse state carries over
     * between edits.
     */
    private String replaceChecklistForMarkdown(String content, int index, boolean checked) {
        BacklogFilterContext ctx = new BacklogFilterContext();
        MarkdownProcessor processor = new MarkdownProcessor(
                markdownProcessorFactory.createParser(),
                getBacklogContext(),
                ctx,
                projectService,
                pageService);

        return processor.modifyChecklist(content, index, checked);
    }

    /**
     * Pairs the parser with the serializer: it parses a padded copy of the source, lets
     * ChecklistModifier walk the tree, and returns the source that walk edited.
     */
    private static class MarkdownProcessor {
        private final MarkdownParser parser;
        private BacklogContext backlogContext;
        private BacklogFilterContext backlogFilterContext;
        private ProjectService projectService;
        private PageService pageService;

        public MarkdownProcessor(MarkdownParser parser,
                                 BacklogContext backlogContext,
                                 BacklogFilterContext backlogFilterContext,
                                 ProjectService projectService,
                                 PageService pageService)
        {
            this.parser = parser;
            this.backlogContext = backlogContext;
            this.backlogFilterContext = backlogFilterContext;
            this.projectService = projectService;
            this.pageService = pageService;
        }

        public String modifyChecklist(String markdownSource, int index, boolean checked) {
            try {
                // 末尾に空行を追加してからパースする
                char[] markdownSourceChars = markdownSource.toCharArray();
                // The padded array is parsed, but the unpadded string goes to the modifier. The
                // two extra newlines sit at the end, so offsets in the tree still index the
                // original text.
                RootNode astRoot = parser.parse(prepareSource(markdownSourceChars), backlogContext, backlogFilterContext);

                ChecklistModifier serializer = new ChecklistModifier(backlogContext,
                                                                     backlogFilterContext,
                                                                     projectService,
                                                                     pageService,
                                                                     Collections.singletonMap(VerbatimSerializer.DEFAULT, BacklogVerbatimSerializer.INSTANCE),
                                                                     index,
                                                                     checked,
                                                                     markdownSource);
                // The HTML this walk produces is not used; the call matters only for the visit
                // side effects that edit markdownSource.
                serializer.toHtml(astRoot);

                return serializer.getMarkdownSource();

            } catch(ParsingTimeoutException e) {
                return markdownSource;
            }
        }

        /**
         * ソースの末尾に改行を2つ追加した配列を返します。
         */
        public char[] prepareSource(char[] source) {
            // A source of length 3 yields a length-5 array, with positions 3 and 4 set to newline.
            char[] src = new char[source.length + 2];
            System.arraycopy(source, 0, src, 0, source.length);
            src[source.length] = '\n';
            src[source.length + 1] = '\n';
            return src;
        }
    }

    /**
     * Reuses the HTML serializer's tree walk only to find list items. It counts checkbox items in
     * visit order and rewrites one character of the held source when the count reaches index.
     */
    private static class ChecklistModifier extends MarkdownToHtmlSerializer {
        private final int index;
        private final boolean checked;
        /**
         * Not final, because it is replaced by a new String when the target item is edited.
         */
        private String markdownSource;

        /**
         * Counts the checkbox items already visited, starting at zero to match the zero-based
         * index.
         */
        private int checklistCurrentIndex = 0;

        public ChecklistModifier(BacklogContext backlogContext,
                                 BacklogFilterContext backlogFilterContext,
                                 ProjectService projectService,
                                 PageService pageService,
                                 Map<String, VerbatimSerializer> verbatimSerializers,
                                 int index,
                                 boolean checked,
                                 String markdownSource)
        {
            super(backlogContext, backlogFilterContext, projectService, pageService, verbatimSerializers);
            this.index = index;
            this.checked = checked;
            this.markdownSource = markdownSource;
        }

        public String getMarkdownSource() {
            return markdownSource;
        }

        @Override
        public void visit(ListItemNode node){
            // The item's children are rendered to text. The item counts as a checkbox only when
            // that text begins with "[ ] " or "[x] ", trailing space included.
            String text = printChildrenToString(node);
            if ((!text.startsWith("[ ] ") && (!text.startsWith("[x] ")))) {
                // Plain items go through the parent serializer's normal li output and do not
                // advance the checkbox count.
                this.printer.println();
                printTag(node, "li");
            } else {
                if (index == checklistCurrentIndex) {
                    char[] chars = markdownSource.toCharArray();
                    // Overwrites the character one past the item's start offset in the original
                    // source with x or a space. No text is inserted or removed, so the offsets of
                    // later items stay valid.
                    chars[node.getStartIndex() + 1] = checked ? 'x' : ' ';
                    markdownSource = new String(chars);
                }

                // Incremented for every checkbox item, including the edited one, so each item
                // keeps its place in the count.
                ++checklistCurrentIndex;
            }
        }
    }
}
