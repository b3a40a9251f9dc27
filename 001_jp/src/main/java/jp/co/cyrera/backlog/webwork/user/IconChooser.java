/*
 * Shows one page of the icon list: execute fetches icons with findByPattern and an empty pattern,
 * then PagerUtil.filter cuts out the page described by condition and stores it for getIcons. The
 * condition is bound from the request, and getPagerViewHelper wraps that same condition for
 * building paging links.
 */
package jp.co.cyrera.backlog.webwork.user;

import java.util.List;

import jp.co.cyrera.backlog.entity.Icon;
import jp.co.cyrera.backlog.service.icon.IconService;
import jp.co.cyrera.backlog.webwork.BaseAction;
import jp.co.cyrera.backlog.webwork.annotations.RequestParam;

import org.seasar.dao.pager.DefaultPagerCondition;
import org.seasar.dao.pager.PagerUtil;
import org.seasar.dao.pager.PagerViewHelper;

public class IconChooser extends BaseAction implements IconChooserConditionAware {

    private static final long serialVersionUID = 7211794481073444565L;

    private IconService iconService;

    private IconChooserCondition condition;

    private List<Icon> icons;

    public void setIconService(IconService iconService) {
        this.iconService = iconService;
    }

    @Override
    @RequestParam
    public void setCondition(IconChooserCondition condition) {
        this.condition = condition;
    }

    /**
     * Exposes the bound IconChooserCondition through its DefaultPagerCondition base type.
     */
    public DefaultPagerCondition getCondition() {
        return condition;
    }

    @RequestParam
    public PagerViewHelper getPagerViewHelper() {
        return new PagerViewHelper(getCondition());
    }

    public List<Icon> getIcons() {
        return icons;
    }

    public String execute() throws Exception {
        List<Icon> allIcons = iconService.findByPattern("");
        // Unless the request sets another limit, the page size is the 50 set by the
        // IconChooserCondition constructor.
        this.icons = PagerUtil.filter(allIcons, condition);
        return SUCCESS;
    }
}
