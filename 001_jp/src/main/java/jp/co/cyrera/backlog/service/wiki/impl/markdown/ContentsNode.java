/*
 * Node with no children that marks where "[toc]" appeared in the parsed tree.
 */
package jp.co.cyrera.backlog.service.wiki.impl.markdown;

import java.util.Collections;
import java.util.List;

import org.pegdown.ast.AbstractNode;
import org.pegdown.ast.Node;
import org.pegdown.ast.Visitor;

/**
 * 目次を置く位置 (Markdown の "[toc]")。MarkdownToHtmlSerializer がこの位置に見出しの一覧を書く。
 */
public class ContentsNode extends AbstractNode {

	@Override
	public void accept(Visitor visitor) {
		// The cast selects the visitor's visit(Node) overload, so a visitor handles this node in
		// its generic node method.
		visitor.visit((Node) this);
	}

	@Override
	public List<Node> getChildren() {
		return Collections.emptyList();
	}
}
