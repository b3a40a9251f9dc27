/*
 * Turns a list item and the OGNL value stack into an icon path.
 */
package jp.co.cyrera.backlog.webwork.helper;

import com.opensymphony.xwork.util.OgnlValueStack;

public interface ListIconPathBuilder<T> {
	
	String build(OgnlValueStack stack, T t);
	
}
