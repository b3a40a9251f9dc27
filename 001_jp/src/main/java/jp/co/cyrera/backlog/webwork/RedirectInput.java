/*
 * Exposes action and field errors, an error check and a flash error message setter.
 */
package jp.co.cyrera.backlog.webwork;

import java.util.Collection;
import java.util.Map;

public interface RedirectInput {
	Collection getActionErrors();
	
	Map getFieldErrors();
	
	boolean hasErrors();
	
	void setFlashErrorMessage (String msg);
}
