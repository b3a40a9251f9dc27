/*
 * Turns a Seasar SQL runtime exception into a localized user message. It logs the exception at
 * error level, then looks up the "err.comment.incorrectString" resource, using the string that
 * StringUtil extracts from the exception as its argument.
 */
package jp.co.cyrera.backlog.util;

import com.opensymphony.xwork.TextProvider;

import java.util.Arrays;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.seasar.framework.exception.SQLRuntimeException;

/**
 * Helper for SQLException
 * 
 */
public class SQLExceptionMessage {
	private static final Log LOGGER = LogFactory.getLog(SQLExceptionMessage.class);

	public static String get(SQLRuntimeException e) {
		LOGGER.error("SQL Error", e);
		return getText("err.comment.incorrectString", StringUtil.getIncorrectString(e));
	}
	
	 //////////////////////////////////////////////////////////////////////////
	  // LOCALE BASED HELPER
	  //////////////////////////////////////////////////////////////////////////
	  private static final String getText(String key, Object... args) {
		// The provider comes from the current WebWork ActionContext, which the calling thread
		// relies on; the varargs are passed on as a list of message arguments.
		final TextProvider text = getTextProvider();
	    return text.getText(key, Arrays.asList(args));
	  }

	  private static TextProvider getTextProvider() {
	    return TextProviderUtil.getTextProvider();
	  }

}
