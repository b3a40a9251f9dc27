package jp.co.cyrera.backlog.service.wiki.impl.markdown;

import org.apache.commons.lang3.StringEscapeUtils;
import org.pegdown.ast.InlineHtmlNode;

/**
 * CacooのDLImg呼び出しを変換
 * 
 */
public class CacooImageNode extends InlineHtmlNode implements BacklogExtensionNode  {
	
	/**
	 * コンストラクタ.
	 * 
	 * @param text DLImg  内のテキスト
	 */
	public CacooImageNode(String text) {
		super(toHtml(text));
	}

	private static String toHtml(String text) {
		Arguments arguments = new Arguments(text);
		StringBuilder html = new StringBuilder();
		html.append("<img src=\"https://cacoo.com");
		html.append(StringEscapeUtils.escapeHtml4(arguments.getPath()));
		// Height is only written together with a positive width. A width of 0, a negative width or
		// one that is not an integer leaves the plain path. For example, width=200,height=100
		// gives ?width=200&amp;height=100.
		if (arguments.getWidth() > 0) {
			html.append("?width=");
			html.append(arguments.getWidth());
			if (arguments.getHeight() > 0) {
				html.append("&amp;height=");								
				html.append(arguments.getHeight());
			}
		}
		html.append("\" border=\"0\" />");
		return html.toString();
	}
	
	static class Arguments {
		
		private String path;

		private int width = -1;

		private int height = -1;
		
		public String getPath() {
			return path;
		}

		public int getWidth() {
			return width;
		}
		
		public int getHeight() {
			return height;
		}

		/**
		 * Arguments are comma-separated key=value pairs. Unknown keys are ignored, and a repeated
		 * key overwrites the earlier value. Width and height stay at -1 when missing or not
		 * integers.
		 */
		public Arguments(String text) {
            for (String argument : text.split(",")) {
				String[] splitted = argument.split("=");
            	String key = splitted[0];
				String value = splitted.length > 1 ? splitted[1] : "";
				if ("path".equals(key)) {
            		path = value;
            	} else if ("width".equals(key)) {
            		try {
						width = Integer.valueOf(value);
					} catch (NumberFormatException ignored) {
					}
				} else if ("height".equals(key)) {
            		try {
						height = Integer.valueOf(value);
					} catch (NumberFormatException ignored) {
					}					
				}
            }
		}

	}
}
