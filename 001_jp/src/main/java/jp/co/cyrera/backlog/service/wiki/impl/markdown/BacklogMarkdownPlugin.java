/*
 * Adds inline rules for revision links and emoticons, and a block rule for a table of contents, to
 * pegdown. Each rule matches text and then calls a push method. A push method reads the owning
 * MarkdownParser's current filter context and either pushes a node or returns false. Returning
 * false makes the rule fail, so pegdown reads the text with its other rules.
 */
package jp.co.cyrera.backlog.service.wiki.impl.markdown;

import jp.co.cyrera.backlog.service.wiki.NewEmoticonConverter;

import org.apache.commons.lang3.StringUtils;
import org.parboiled.BaseParser;
import org.parboiled.Rule;
import org.pegdown.plugins.BlockPluginParser;
import org.pegdown.plugins.InlinePluginParser;

/**
 * pegdown に加える Backlog の記法 (Backlog 記法のフィルタ LinkSvnRevisionFilter, LinkGitRevisionFilter,
 * EmoticonImageFilter と同じ書き方)。
 * <ul>
 * <li>"[toc]" だけの行: 目次 ({@link ContentsNode})</li>
 * <li>"#rev(123)": Subversion のリビジョンへのリンク ({@link SvnRevisionNode})</li>
 * <li>"#rev(リポジトリ名:コミットID)" (ID は 16 進 10〜40 桁): Git のコミットへのリンク ({@link GitRevisionNode})</li>
 * <li>":名前:": 新絵文字記法 ({@link NewEmoticonNode})。名前が絵文字でなければ普通の文字</li>
 * </ul>
 * Parboiled が書き換えるので、内部クラスやラムダを置かない。
 */
public class BacklogMarkdownPlugin extends BaseParser<Object> implements InlinePluginParser, BlockPluginParser {

    private final MarkdownParser markdownParser;

    public BacklogMarkdownPlugin(MarkdownParser markdownParser) {
        this.markdownParser = markdownParser;
    }

    @Override
    public Rule[] inlinePluginRules() {
        return new Rule[] { GitRevision(), SvnRevision(), NewEmoticon() };
    }

    @Override
    public Rule[] blockPluginRules() {
        return new Rule[] { TableOfContents() };
    }

    public Rule TableOfContents() {
        // Allows spaces and tabs around a case-insensitive "[toc]" but needs the line break, so
        // "[toc]" with nothing after it does not match.
        return Sequence(ZeroOrMore(AnyOf(" \t")), IgnoreCase("[toc]"), ZeroOrMore(AnyOf(" \t")), FirstOf("\r\n", '\r', '\n'),
                push(new ContentsNode()));
    }

    public Rule SvnRevision() {
        // match() yields just the digits, for example "123" from "#rev(123)".
        return Sequence("#rev(", OneOrMore(CharRange('0', '9')), pushSvnRevision(match()), ')');
    }

    public Rule GitRevision() {
        // The repository name starts with a letter or digit and may hold '.', '_' and '-' but no
        // ':'. The commit needs at least ten lowercase hex digits, and the upper limit of 40 is
        // checked in pushGitRevision.
        return Sequence("#rev(",
                Sequence(Alphanumeric(), ZeroOrMore(FirstOf(Alphanumeric(), AnyOf("._-"))), ':', NTimes(10, HexDigit()), ZeroOrMore(HexDigit())),
                pushGitRevision(match()), ')');
    }

    public Rule NewEmoticon() {
        // match() yields the whole ":name:" text, for example ":sunflower:".
        return Sequence(Sequence(':', OneOrMore(FirstOf(CharRange('a', 'z'), CharRange('0', '9'))), ':'), pushNewEmoticon(match()));
    }

    public Rule Alphanumeric() {
        return FirstOf(CharRange('a', 'z'), CharRange('A', 'Z'), CharRange('0', '9'));
    }

    public Rule HexDigit() {
        // Only lowercase a to f count, so a commit id written in uppercase does not match.
        return FirstOf(CharRange('0', '9'), CharRange('a', 'f'));
    }

    boolean pushSvnRevision(String revision) {
        // Without a current project key, no link is built and the text stays as written.
        if (StringUtils.isEmpty(markdownParser.getFilterContext().getCurrentProjectKey())) {
            return false;
        }
        return push(new SvnRevisionNode(markdownParser.getFilterContext(), revision));
    }

    boolean pushGitRevision(String text) {
        // The first colon splits the text safely because the repository name cannot contain one:
        // "app.git:0123456789ab" gives the repository "app.git" and the commit "0123456789ab".
        int colon = text.indexOf(':');
        String commit = text.substring(colon + 1);
        if (commit.length() > 40 || StringUtils.isBlank(markdownParser.getFilterContext().getCurrentProjectKey())) {
            return false;
        }
        return push(new GitRevisionNode(markdownParser.getFilterContext(), text.substring(0, colon), commit));
    }

    /**
     * 絵文字の名前でなければ失敗し、ほかの規則で読まれる。
     */
    boolean pushNewEmoticon(String text) {
        // Strips the two colons, so ":sunflower:" is looked up as "sunflower".
        if (!NewEmoticonConverter.getAllEmoticons().contains(text.substring(1, text.length() - 1))) {
            return false;
        }
        return push(new NewEmoticonNode(markdownParser.getFilterContext(), text));
    }
}
