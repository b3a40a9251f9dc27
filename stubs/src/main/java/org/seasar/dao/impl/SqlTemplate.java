// Stand-in for S2Dao's two-way SQL (not served by any registry): parses SQL carrying the comments
// /*name*/value, /*name.prop*/, IN /*list*/(...), /*$name*/ (embedded text), /*IF cond*/ ... -- ELSE ... /*END*/,
// /*BEGIN*/ ... /*END*/ and bare ? marks, and renders it into JDBC SQL with its parameter values. The test
// value written after a bind comment is dropped.
package org.seasar.dao.impl;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class SqlTemplate {

	/** Evaluates a bind name or OGNL expression; next() gives the next positional argument. */
	interface Values {
		Object eval(String expression);

		Object next();
	}

	private static final Pattern ELSE = Pattern.compile("--\\s*ELSE\\b");

	private static final int TEXT = 0, BIND = 1, EMBED = 2, PARAM = 3, IF = 4, BEGIN = 5;

	private static final class Node {
		final int kind;
		final String text;
		boolean paren;
		final List<Node> children = new ArrayList<Node>();
		List<Node> elseChildren;
		List<Node> current = children;

		Node(int kind, String text) {
			this.kind = kind;
			this.text = text;
		}
	}

	private final Node root = new Node(BEGIN, null);

	private final String sql;

	SqlTemplate(String sql) {
		this.sql = sql;
		List<Node> stack = new ArrayList<Node>();
		stack.add(root);
		StringBuilder text = new StringBuilder();
		int n = sql.length();
		int i = 0;
		while (i < n) {
			char c = sql.charAt(i);
			Node top = stack.get(stack.size() - 1);
			if (c == '\'') {
				int j = skipQuoted(i);
				text.append(sql, i, j);
				i = j;
			} else if (sql.startsWith("/*", i) && sql.indexOf("*/", i + 2) > 0) {
				int end = sql.indexOf("*/", i + 2);
				String content = sql.substring(i + 2, end);
				int next = end + 2;
				if (content.startsWith("IF ") || content.equals("BEGIN")) {
					flush(text, top);
					Node node = content.equals("BEGIN") ? new Node(BEGIN, null) : new Node(IF, content.substring(3).trim());
					top.current.add(node);
					stack.add(node);
				} else if (content.equals("END") && stack.size() > 1) {
					flush(text, top);
					stack.remove(stack.size() - 1);
				} else if (content.startsWith("$") || (content.length() > 0 && Character.isJavaIdentifierStart(content.charAt(0)))) {
					flush(text, top);
					boolean embed = content.startsWith("$");
					Node node = new Node(embed ? EMBED : BIND, embed ? content.substring(1) : content);
					node.paren = next < n && sql.charAt(next) == '(';
					top.current.add(node);
					next = skipLiteral(next);
				} else {
					text.append(sql, i, next);
				}
				i = next;
			} else if (sql.startsWith("--", i)) {
				Matcher m = ELSE.matcher(sql).region(i, n);
				if (top.kind == IF && m.lookingAt()) {
					// "-- ELSE" starts the else branch (which may go on on the same line)
					flush(text, top);
					top.elseChildren = new ArrayList<Node>();
					top.current = top.elseChildren;
					i = m.end();
				} else {
					int end = sql.indexOf('\n', i);
					end = end < 0 ? n : end;
					text.append(sql, i, end);
					i = end;
				}
			} else if (c == '?') {
				flush(text, top);
				top.current.add(new Node(PARAM, null));
				i++;
			} else {
				text.append(c);
				i++;
			}
		}
		flush(text, stack.get(stack.size() - 1));
	}

	private static void flush(StringBuilder text, Node top) {
		if (text.length() > 0) {
			top.current.add(new Node(TEXT, text.toString()));
			text.setLength(0);
		}
	}

	private int skipQuoted(int i) {
		int j = i + 1;
		while (j < sql.length()) {
			if (sql.charAt(j) == '\'') {
				if (j + 1 < sql.length() && sql.charAt(j + 1) == '\'') {
					j += 2;
					continue;
				}
				return j + 1;
			}
			j++;
		}
		return j;
	}

	/** Skips the test value written after a bind comment: 'text', (list) or a word. */
	private int skipLiteral(int i) {
		int n = sql.length();
		if (i >= n) {
			return i;
		}
		char c = sql.charAt(i);
		if (c == '\'') {
			return skipQuoted(i);
		}
		if (c == '(') {
			int depth = 0;
			for (int j = i; j < n; j++) {
				if (sql.charAt(j) == '(') {
					depth++;
				} else if (sql.charAt(j) == ')' && --depth == 0) {
					return j + 1;
				}
			}
			return n;
		}
		while (i < n && !Character.isWhitespace(sql.charAt(i)) && "),;".indexOf(sql.charAt(i)) < 0 && !sql.startsWith("/*", i)) {
			i++;
		}
		return i;
	}

	/** Renders the SQL for these values; the bound values are added to params in order. */
	String render(Values values, List<Object> params) {
		StringBuilder out = new StringBuilder();
		render(root.children, values, out, params, null);
		return out.toString();
	}

	/** begin[0] tells whether an IF inside the enclosing BEGIN block has already been output. */
	private void render(List<Node> nodes, Values values, StringBuilder out, List<Object> params, boolean[] begin) {
		for (Node node : nodes) {
			switch (node.kind) {
			case TEXT:
				out.append(node.text);
				break;
			case PARAM:
				out.append('?');
				params.add(values.next());
				break;
			case EMBED:
				Object text = values.eval(node.text);
				out.append(text == null ? "" : text.toString());
				break;
			case BIND:
				bind(values.eval(node.text), node.paren, out, params);
				break;
			case IF:
				List<Node> branch = Boolean.TRUE.equals(values.eval(node.text)) ? node.children : node.elseChildren;
				if (branch == null) {
					break;
				}
				if (begin == null) {
					render(branch, values, out, params, null);
					break;
				}
				StringBuilder body = new StringBuilder();
				render(branch, values, body, params, begin);
				String s = body.toString();
				if (!begin[0]) {
					s = s.replaceFirst("(?is)^\\s*(AND|OR)\\b", " ");
				}
				begin[0] = true;
				out.append(s);
				break;
			default: // BEGIN
				boolean[] inner = { false };
				StringBuilder block = new StringBuilder();
				List<Object> blockParams = new ArrayList<Object>();
				render(node.children, values, block, blockParams, inner);
				if (inner[0]) {
					out.append(block);
					params.addAll(blockParams);
				}
			}
		}
	}

	private static void bind(Object value, boolean paren, StringBuilder out, List<Object> params) {
		List<Object> list = null;
		if (value != null && value.getClass().isArray() && !(value instanceof byte[])) {
			list = new ArrayList<Object>();
			for (int i = 0; i < Array.getLength(value); i++) {
				list.add(Array.get(value, i));
			}
		} else if (value instanceof Collection) {
			list = new ArrayList<Object>((Collection<?>) value);
		}
		if (list == null) {
			out.append(paren ? "(?)" : "?");
			params.add(value);
			return;
		}
		if (list.isEmpty()) {
			// An empty IN list matches no row.
			out.append("(NULL)");
			return;
		}
		out.append('(');
		for (int i = 0; i < list.size(); i++) {
			out.append(i == 0 ? "?" : ", ?");
			params.add(list.get(i));
		}
		out.append(')');
	}

	@Override
	public String toString() {
		return sql;
	}
}
