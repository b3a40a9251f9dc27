// Stand-in for the maker's wiki markup library "loom" (jp.co.cyrera.loom, served by no registry):
// runs of lines starting with 1 to 10 "-" (bullets) or "+" (numbers) and a space become nested
// lists. With the parameter "ListFilter.checklistEnabled" true, an item starting with "[ ]" or
// "[x]" becomes a checkbox numbered in order of appearance.
package jp.co.cyrera.loom.filter.impl;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.cyrera.loom.filter.Filter;
import jp.co.cyrera.loom.filter.FilterContext;

public class ListFilter implements Filter {

	public static final String CHECKLIST_ENABLED = "ListFilter.checklistEnabled";

	private static final Pattern BLOCK = Pattern.compile("(?m)^(?:-{1,10}|\\+{1,10}) .*(?:\n(?:-{1,10}|\\+{1,10}) .*)*");
	private static final Pattern ITEM = Pattern.compile("(-{1,10}|\\+{1,10}) (.*)");
	private static final Pattern CHECK = Pattern.compile("\\[([ x])\\] ?(.*)");

	public CharSequence render(CharSequence text, FilterContext ctx) {
		boolean checklist = Boolean.TRUE.equals(ctx.getParam(CHECKLIST_ENABLED));
		int checkIndex = 0;
		Matcher m = BLOCK.matcher(text);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			StringBuilder html = new StringBuilder();
			Deque<String> open = new ArrayDeque<String>();
			for (String line : m.group().split("\n")) {
				Matcher im = ITEM.matcher(line);
				im.matches();
				int depth = im.group(1).length();
				String tag = im.group(1).charAt(0) == '-' ? "ul" : "ol";
				while (open.size() > depth)
					html.append("</li></").append(open.pop()).append('>');
				if (open.size() == depth && !open.peek().equals(tag))
					html.append("</li></").append(open.pop()).append('>');
				if (open.size() == depth)
					html.append("</li>");
				while (open.size() < depth) {
					html.append('<').append(tag).append('>');
					open.push(tag);
					if (open.size() < depth)
						html.append("<li>");
				}
				String item = im.group(2);
				Matcher cm = CHECK.matcher(item);
				if (checklist && cm.matches()) {
					item = "<input type=\"checkbox\" class=\"loom_checklist\" data-index=\"" + (checkIndex++) + "\""
							+ ("x".equals(cm.group(1)) ? " checked=\"checked\"" : "") + " />" + cm.group(2);
				}
				html.append("<li>").append(item);
			}
			while (!open.isEmpty())
				html.append("</li></").append(open.pop()).append('>');
			m.appendReplacement(sb, Matcher.quoteReplacement(html.toString()));
		}
		m.appendTail(sb);
		return sb.toString();
	}
}
