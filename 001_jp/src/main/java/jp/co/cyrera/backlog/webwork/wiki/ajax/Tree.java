/*
 * Turns a flat list of wiki pages, whose names are '/' separated paths, into a sorted tree for
 * JSON output. build0 recursively splits names into segments. It makes a Leaf for each page whose
 * name ends at the current depth and a Node for each shared segment. reduce then merges a Node and
 * a Leaf that share a label, so a page that also has sub-pages appears once. Ids come from one
 * counter shared across the whole recursion.
 */
package jp.co.cyrera.backlog.webwork.wiki.ajax;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import jp.co.cyrera.backlog.entity.Page;
import jp.co.cyrera.backlog.entity.Project;

import org.apache.commons.lang3.StringUtils;

class Tree {

	static Node build(Project project, List<Page> pages) {
		return reduce(build0(project, pages));
	}

	static Node build0(Project project, List<Page> pages) {
		return toNode(project, 0, null, null, pages, new AtomicInteger(0));
	}

	/**
	 * Pages with no more than index+1 segments become leaves here; the rest are grouped by their
	 * segment at index and recursed on. For pages "a", "a/b" and "c" at index 0, "a" and "c"
	 * become leaves. "a/b" goes into a node "a" whose recursion at index 1 yields leaf "b" and the
	 * title "a". A node takes its id after its children do, so a parent's id is higher than any
	 * descendant's.
	 */
	private static Node toNode(Project project, int index, String path, String parent, List<Page> pages, AtomicInteger counter) {
		Map<Boolean, List<Page>> leafsAndNodes = pages.stream().collect(Collectors.partitioningBy((Page p) -> split(p.getName(), "/").length <= index + 1));

		List<TreeItem> children = Stream.concat(
				leafsAndNodes.get(true).stream().map(
						(Page page) -> new Leaf(counter.incrementAndGet(), toLeafLabel(page), page.getName(), page.getId(), "/wiki/" + project.getKey() + "/" + page.getEncodeName())
				),
				leafsAndNodes.get(false).stream()
						.collect(Collectors.groupingBy((Page p) -> split(p.getName(), "/")[index])).entrySet().stream()
						.map((entry) -> toNode(project, index + 1, entry.getKey(), joinOnlyNotNull(new String[]{parent, path}, "/"), entry.getValue(), counter))
		).sorted((n1, n2) -> n1.getLabel().compareTo(n2.getLabel())).collect(Collectors.toList());
		return new Node(counter.incrementAndGet(), path, joinOnlyNotNull(new String[]{parent, path}, "/"), null, null, children);
	}

	private static String[] split(String pageName, String separator) {
		// Empty tokens are kept, so "a//b" gives three segments with an empty middle one, which
		// becomes a node labelled with the empty string.
		return StringUtils.splitByWholeSeparatorPreserveAllTokens(pageName, separator);
	}

	private static String joinOnlyNotNull(String[] array, String separator) {
		// Drops null and empty parts, so the root's missing path and parent leave no stray
		// separator; for example, [null, "a"] joins to "a".
		return StringUtils.join(Arrays.stream(array).filter(StringUtils::isNotEmpty).toArray(), separator);
	}

	private static String toLeafLabel(Page page) {
		if (StringUtils.contains(page.getName(), "/")) {
			return StringUtils.substringAfterLast(page.getName(), "/");
		} else {
			return page.getName();
		}
	}

	static Node reduce(Node node) {
		List<TreeItem> children = reduceChildren(node.getChildren());
		return new Node(node.getId(), node.getLabel(), node.getTitle(), node.getPageId(), node.getPath(), children);
	}

	/**
	 * Children with the same label are collapsed. A Node and a Leaf together become one merged
	 * Node, a lone Node is reduced recursively, and a lone Leaf is kept. Only the first item of
	 * each exact class in a group is used. The exception is reached only if a group holds neither
	 * an exact Node nor an exact Leaf.
	 */
	private static List<TreeItem> reduceChildren(List<TreeItem> children) {
		return children.stream().collect(Collectors.groupingBy((TreeItem n) -> n.getLabel())).entrySet().stream().map((entry) -> {
			List<TreeItem> items = entry.getValue();
			Optional<Node> nodeOpt = findFirstByType(items, Node.class);
			Optional<Leaf> leafOpt = findFirstByType(items, Leaf.class);
			if (nodeOpt.isPresent() && leafOpt.isPresent()) {
				return merge(nodeOpt.get(), leafOpt.get());
			} else if (nodeOpt.isPresent() && !leafOpt.isPresent()) {
				return reduce(nodeOpt.get());
			} else if (!nodeOpt.isPresent() && leafOpt.isPresent()) {
				return leafOpt.get();
			} else {
				throw new IllegalStateException();
			}
		}).sorted((n1, n2) -> n1.getLabel().compareTo(n2.getLabel())).collect(Collectors.toList());
	}

	/**
	 * The merged node keeps the Node's id, label, title and reduced children, but takes the Leaf's
	 * page id and link path, so the entry also links to its own page.
	 */
	private static Node merge(Node node, Leaf leaf) {
		List<TreeItem> newChildren = reduceChildren(node.getChildren());
		return new Node(node.getId(), node.getLabel(), node.getTitle(), leaf.getPageId(), leaf.getPath(), newChildren);
	}

	private static <T> Optional<T> findFirstByType(List items, Class<T> clazz) {
		return items.stream().filter((i) -> i.getClass().equals(clazz)).findFirst();
	}

	abstract static class AbstractTreeItem implements TreeItem {
		private final int id;
		private final String label;
		private final String title;
		private final Integer pageId;
		private final String path;

		public AbstractTreeItem(int id, String label, String title, Integer pageId, String path) {
			this.id = id;
			this.label = label;
			this.title = title;
			this.pageId = pageId;
			this.path = path;
		}

		@Override
		public int getId() {
			return id;
		}

		@Override
		public String getLabel() {
			return label;
		}

		@Override
		public String getTitle() {
			return title;
		}

		@Override
		public Integer getPageId() {
			return pageId;
		}

		@Override
		public String getPath() {
			return path;
		}

		@Override
		public String toString() {
			return "AbstractTreeItem{" +
					"id=" + id +
					", label='" + label + '\'' +
					", title='" + title + '\'' +
					", pageId='" + pageId + '\'' +
					", path='" + path + '\'' +
					'}';
		}
	}

	static class Node extends AbstractTreeItem {
		private final List<TreeItem> children;

		public Node(int id, String label, String title, Integer pageId, String path, List<TreeItem> children) {
			super(id, label, title, pageId, path);
			this.children = children;
		}

		@JsonProperty("children")
		public List<TreeItem> getChildren() {
			return children;
		}

		@Override
		public String toString() {
			return "Node{" +
					"children=" + children +
					", " + super.toString() +
					'}';
		}
	}

	static class Leaf extends AbstractTreeItem {
		public Leaf(int id, String label, String title, Integer pageId, String path) {
			super(id, label, title, pageId, path);
		}
	}

	interface TreeItem {
		@JsonProperty("id")
		int getId();
		@JsonProperty("label")
		String getLabel();
		@JsonProperty("title")
		String getTitle();
		@JsonProperty("pageId")
		Integer getPageId();
		@JsonProperty("path")
		String getPath();
	}
}
