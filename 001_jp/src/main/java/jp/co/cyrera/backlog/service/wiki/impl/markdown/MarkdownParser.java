/*
 * Wraps a pegdown Parser, built by Parboiled with BacklogMarkdownPlugin registered and bound to
 * this instance. Each parse call first stores the Backlog and filter contexts in fields and then
 * runs the pegdown parse. The plugin reads the filter context back through getFilterContext while
 * the parse runs. Because this state is shared, one instance should parse one text at a time.
 */
package jp.co.cyrera.backlog.service.wiki.impl.markdown;

import jp.co.cyrera.backlog.context.BacklogContext;
import jp.co.cyrera.backlog.service.GitService;
import jp.co.cyrera.backlog.service.ProjectService;
import jp.co.cyrera.backlog.service.wiki.BacklogFilterContext;

import org.parboiled.BaseParser;
import org.parboiled.Parboiled;
import org.pegdown.Parser;
import org.pegdown.Parser.ParseRunnerProvider;
import org.pegdown.ast.RootNode;
import org.pegdown.plugins.PegDownPlugins;

/**
 * Backlog の記法を加えた Markdown パーサー。Parboiled.createParser で作る。
 * <p>
 * pegdown の Parser を別のパッケージで継承すると、Parboiled が書き換えたクラスから pegdown の
 * パッケージ内のクラスを使えないため、pegdown の Parser をそのまま使い、Backlog の記法は
 * プラグイン ({@link BacklogMarkdownPlugin}) として加える。記法はプラグインの説明を参照。
 * パースのたびにコンテキストを覚え、プラグインはそれを読んでリンクと画像を作る。
 */
public class MarkdownParser extends BaseParser<Object> {

    /**
     * Public and mutable, so code that reassigns it changes the default for every later reader.
     */
    public static ParseRunnerProvider DefaultParseRunnerProvider = Parser.DefaultParseRunnerProvider;

    protected final ProjectService projectService;

    protected final GitService gitService;

    private final Parser parser;

    BacklogContext backlogContext;

    BacklogFilterContext filterContext;

    public MarkdownParser(Integer options, Long maxParsingTimeInMillis, ParseRunnerProvider parseRunnerProvider,
            ProjectService projectService, GitService gitService) {
        this.projectService = projectService;
        this.gitService = gitService;
        // Passing this to the plugin lets its rules reach the context stored by parse.
        PegDownPlugins plugins = PegDownPlugins.builder()
                .withPlugin(BacklogMarkdownPlugin.class, this)
                .withSpecialChars('#', ':')
                .build();
        this.parser = Parboiled.createParser(Parser.class, options, maxParsingTimeInMillis, parseRunnerProvider, plugins);
    }

    public RootNode parse(char[] source, BacklogContext backlogContext, BacklogFilterContext filterContext) {
        // Both fields must be set before parser.parse runs, since the plugin reads them during the
        // parse.
        this.backlogContext = backlogContext;
        this.filterContext = filterContext;
        return parser.parse(source);
    }

    BacklogFilterContext getFilterContext() {
        return filterContext;
    }
}
