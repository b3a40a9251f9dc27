/*
 * Gives service classes shared pieces: a logger named after the concrete subclass, a space DAO, a
 * BacklogContext looked up from the injected container, and the text provider.
 */
package jp.co.cyrera.backlog.service.impl;

import com.opensymphony.xwork.TextProvider;

import jp.co.cyrera.backlog.context.BacklogContext;
import jp.co.cyrera.backlog.dao.SpaceDao;
import jp.co.cyrera.backlog.util.TextProviderUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.seasar.framework.container.S2Container;

public abstract class BaseService {
    /**
     * getClass() returns the runtime subclass, so log output carries the subclass name.
     */
    protected Log log = LogFactory.getLog(getClass());

    private S2Container container;
    protected SpaceDao spaceDao;

    public void setContainer(S2Container container) {
        this.container = container;
    }

    /**
     * Looked up on each call, so the container must be injected first.
     */
    protected BacklogContext getBacklogContext() {
        return (BacklogContext) this.container.getComponent(BacklogContext.class);
    }

    public void setSpaceDao(SpaceDao spaceDao) {
        this.spaceDao = spaceDao;
    }

    protected TextProvider getTextProvider() {
        return TextProviderUtil.getTextProvider();
    }
}
