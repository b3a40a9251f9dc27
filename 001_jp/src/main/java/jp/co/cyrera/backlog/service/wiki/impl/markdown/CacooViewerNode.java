/*
 * Turns the text of a viewer call into an inline HTML node holding an iframe that points at
 * cacoo.com. Arguments reads comma-separated key=value pairs on top of fixed defaults. toHtml
 * writes them into the frame's query string and into its width and height attributes. The frame is
 * drawn larger than the diagram by fixed offsets.
 */
package jp.co.cyrera.backlog.service.wiki.impl.markdown;

import org.apache.commons.lang3.StringEscapeUtils;
import org.pegdown.ast.InlineHtmlNode;

/**
 * CacooのDLView呼び出しを変換
 * 
 */
public class CacooViewerNode extends InlineHtmlNode implements BacklogExtensionNode  {

	private static final int DEFAULT_WIDTH = 400;

	private static final int DEFAULT_HEIGHT = 300;

	private static final int DEFAULT_SHEET = 1;
	
	/**
	 * This offset is added to the diagram width to get the iframe's width attribute, so the
	 * default width of 400 gives a frame 402 wide.
	 */
	public static final int DEFAULT_VIEWER_OFFSET_WIDTH = 2;
	
	public static final int DEFAULT_VIEWER_OFFSET_HEIGHT = 30;
	
	/**
	 * コンストラクタ.
	 * 
	 * @param text DLView 内のテキスト
	 */	
	public CacooViewerNode(String text) {
		super(toHtml(text));
	}

	private static String toHtml(String text) {
		Arguments arguments = new Arguments(text);
		StringBuilder html = new StringBuilder();
		html.append("<iframe src=\"https://cacoo.com");
		html.append(StringEscapeUtils.escapeHtml4(arguments.getPath()));
		html.append("?w=");
		html.append(arguments.getWidth());
		html.append("&amp;h=");
		html.append(arguments.getHeight());
		// tm is written only when a theme key came with a value. sn is always written, and it is 1
		// unless a sheet number is given.
		if (arguments.hasTheme()) {
			html.append("&amp;tm=");
			html.append(StringEscapeUtils.escapeHtml4(arguments.getTheme()));
		}
		html.append("&amp;sn=");
		html.append(arguments.getSheet());
		html.append("\" width=\"");
		html.append(arguments.getViewerWidth());
		html.append("\" height=\"");
		html.append(arguments.getViewerHeight());
		html.append("\" frameborder=\"0\" marginheight=\"0\" marginwidth=\"0\"></iframe>");
		return html.toString();
	}
	
	static class Arguments {
		
		private String path;

		private int width = DEFAULT_WIDTH;

		private int height = DEFAULT_HEIGHT;

		private String theme = null;
		
		private int sheet = DEFAULT_SHEET;
		
		public String getPath() {
			return path;
		}

		public int getWidth() {
			return width;
		}
		
		public int getHeight() {
			return height;
		}

		public String getTheme() {
			return theme;
		}

		public int getSheet() {
			return sheet;
		}

		/**
		 * A later copy of a key overwrites an earlier one, and for a=b=c only b is used. A key
		 * with no '=' gets a null value. Integer.valueOf(null) throws NumberFormatException, so
		 * the default stays, and a bare theme clears the theme. A value that is not an integer,
		 * such as width=abc, also keeps the default.
		 */
		public Arguments(String text) {
            for (String argument : text.split(",")) {
				String[] splitted = argument.split("=");
            	String key = splitted[0];
				String value = splitted.length > 1 ? splitted[1] : null;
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
				} else if ("theme".equals(key)) {
					theme = value;
				} else if ("sheet".equals(key)) {
            		try {
						sheet = Integer.valueOf(value);
					} catch (NumberFormatException ignored) {
					}					
				}
            }
		}
		
		public boolean hasTheme() {
			return theme != null;
		}
		
		public int getViewerWidth() {
			return width + DEFAULT_VIEWER_OFFSET_WIDTH;
		}
		
		/**
		 * For example, height=200 gives a frame height of 230.
		 */
		public int getViewerHeight() {
			return height + DEFAULT_VIEWER_OFFSET_HEIGHT;
		}
		
	}

}
