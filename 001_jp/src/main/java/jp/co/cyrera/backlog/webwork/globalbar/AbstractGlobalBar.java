/*
 * Base action for the global bar endpoints that gives every subclass two helpers: JSON escaping
 * that treats null as empty, and the icon chosen for a project in list entries.
 */
package jp.co.cyrera.backlog.webwork.globalbar;

import jp.co.cyrera.backlog.entity.Project;
import jp.co.cyrera.backlog.webwork.BaseAction;
import jp.co.cyrera.backlog.webwork.helper.AjaxHelper;

import org.apache.commons.lang.StringUtils;

public abstract class AbstractGlobalBar extends BaseAction {


    private static final long serialVersionUID = -1782527836829136513L;

    private static final String DEFAULT_PROJECT_ICON = "images/_newUI/icon/project_icons/01.png";
    private static final String SPACE_ICON_PATH      = "SpaceImage.action";

    /**
     * A null value becomes an empty string before escaping, so the formatted JSON never shows the
     * text null in a string slot.
     */
    protected final String escapeJson(final String value) {
        return AjaxHelper.escapeJson(StringUtils.defaultString(value, StringUtils.EMPTY));
    }

    /**
     * Tries, in order, the project's own non-blank icon, then the space image action if the
     * current space has an image, then the bundled default. A null project skips only the first
     * step.
     */
    protected final String getProjectIcon(final Project project) {
        if (project != null) {
            final String icon = project.getIcon();
            if (StringUtils.isNotBlank(icon)) {
                return icon;
            } else if (getCurrentSpace().isImg()) {
                return SPACE_ICON_PATH;
            }
        } else if (getCurrentSpace().isImg()) {
            return SPACE_ICON_PATH;
        }

        return DEFAULT_PROJECT_ICON;
    }
}
