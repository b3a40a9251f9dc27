/*
 * Sets and reports a pjax flag and supplies a pjax template suffix.
 */
package jp.co.cyrera.backlog.webwork;

public interface PjaxAware {
	void setPjax(boolean p);
	boolean isPjax();
	String getPjaxTemplateSuffix();
}
