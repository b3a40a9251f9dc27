/*
 * Queues indexing of the whole current space through indexService. Only callers whose remote
 * address starts with one of the comma-separated prefixes from setAllowRemoteAddr are served;
 * others get "error.notfound" and a warning in the log.
 */
package jp.co.cyrera.backlog.webwork.space;

import com.opensymphony.webwork.ServletActionContext;

import javax.servlet.http.HttpServletRequest;

import jp.co.cyrera.backlog.service.IndexService;
import jp.co.cyrera.backlog.webwork.BaseAction;

import org.apache.commons.lang.StringUtils;

public class IndexingSpace extends BaseAction {

    private static final long serialVersionUID = -5540899159146321668L;

    /**
     * Stays empty, refusing every address, until a non-blank list is set. A blank value keeps the
     * previous list.
     */
    private String[] allowRemoteAddrArray = new String[] {};

    private IndexService indexService;
    
    private String allowRemoteAddr;

    public void setIndexService(IndexService indexService) {
        this.indexService = indexService;
    }

    public void setAllowRemoteAddr(String allowRemoteAddr) {
        this.allowRemoteAddr = allowRemoteAddr;
        if (StringUtils.isNotBlank(this.allowRemoteAddr)) {
            allowRemoteAddrArray = this.allowRemoteAddr.split(",");
        }
    }

    public String execute() throws Exception {
        HttpServletRequest request = ServletActionContext.getRequest();
        String remoteAddr = request.getRemoteAddr();
        if (!isAllowedRemoteAddr(remoteAddr)) {
            log.warn("許可されないREMOTE_ADDR [" + remoteAddr + "]");
            return "error.notfound";
        }
        
        indexService.indexingSpace(getCurrentSpace());
        
        return SUCCESS;
    }

    boolean isAllowedRemoteAddr(String remoteAddr) {
        boolean allow = false;
        for (String allowAddr : allowRemoteAddrArray) {
            if (remoteAddr.startsWith(allowAddr)) {
                allow = true;
                break;
            }
        }
        return allow;
    }

}
