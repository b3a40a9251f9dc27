/*
 * Paging condition for the icon chooser whose limit starts at DEFAULT_LIMIT, 50 entries, until a
 * later setLimit changes it.
 */
package jp.co.cyrera.backlog.webwork.user;

import java.io.Serializable;

import org.seasar.dao.pager.DefaultPagerCondition;

public class IconChooserCondition extends DefaultPagerCondition implements
        Serializable {

    private static final long serialVersionUID = -5315954882763363654L;

    public static final int DEFAULT_LIMIT = 50;

    public IconChooserCondition() {
        setLimit(DEFAULT_LIMIT);
    }
}
