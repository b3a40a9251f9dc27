/*
 * Keeps one-shot flags in the WebWork session map. save stores a marker, and restore returns true
 * only on its first call after that, removing the marker so later calls return false until save
 * runs again. getSourceViewIssue reads and removes "sourceViewIssue" the same way and returns null
 * when it is absent; this class never sets that key.
 */
package jp.co.cyrera.backlog.support;

import com.opensymphony.xwork.ActionContext;

import java.util.Map;

public class AutosaveSupport {

    private static final String AUTOSAVE_RESULT = "AutosaveResult";

    public static void save() {
        getSession().put(AUTOSAVE_RESULT, "true");
    }
    
    public static boolean restore() {
        Map<String, Object> session = getSession();
        Object result = session.get(AUTOSAVE_RESULT);
        if (result != null) {
            session.remove(AUTOSAVE_RESULT);
            return Boolean.valueOf(result.toString());
        }
        return false;
    }
    
    public static String getSourceViewIssue() {
        Map<String, Object> session = getSession();
        Object result = session.get("sourceViewIssue");
        if (result != null) {
            session.remove("sourceViewIssue");
            return result.toString();
        }
        return null;
    }

    final static Map<String, Object> getSession() {
        return ActionContext.getContext().getSession();
    }

}
