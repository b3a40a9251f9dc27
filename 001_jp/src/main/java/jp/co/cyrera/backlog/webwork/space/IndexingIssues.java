/*
 * Queues search indexing for the issues listed in an uploaded text file, one id per line. Only
 * callers whose remote address starts with an allowed prefix are served. execute checks the
 * address, then readPostData reads the file, queues each numeric line through indexService, and
 * leaves a summary in message for the view. SUCCESS is returned after reading even when no file
 * was uploaded or reading failed with an IOException.
 */
package jp.co.cyrera.backlog.webwork.space;

import com.opensymphony.webwork.ServletActionContext;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.stream.Stream;

import javax.servlet.http.HttpServletRequest;

import jp.co.cyrera.backlog.entity.Issue;
import jp.co.cyrera.backlog.service.IndexService;
import jp.co.cyrera.backlog.webwork.BaseAction;
import jp.co.cyrera.backlog.webwork.annotations.RequestParam;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

public class IndexingIssues extends BaseAction {

    private static final String[] QUERY_FILEDS_ISSUE = { "issueKey", "projectKey", "summary", "description", "comments" };

    private static final long serialVersionUID = 6001797333181526992L;

    private String message = "";
    
    private IndexService indexService;


    public void setIndexService(IndexService indexService) {
        this.indexService = indexService;
    }


    /**
     * Empty until setAllowRemoteAddr receives a non-blank value, so every address is refused by
     * default. A blank value keeps the current list.
     */
    private String[] allowRemoteAddrArray = new String[] {};

    private File file;
    
    private String query;

    public void setAllowRemoteAddr(String allowRemoteAddr) {
        if (StringUtils.isNotBlank(allowRemoteAddr)) {
            allowRemoteAddrArray = allowRemoteAddr.split(",");
        }
    }

    @RequestParam
    public void setFile(File file) {
        this.file = file;
    }
    
    public String execute() throws Exception {
        HttpServletRequest request = ServletActionContext.getRequest();
        String remoteAddr = request.getRemoteAddr();
        if (!isAllowedRemoteAddr(remoteAddr)) {
            log.warn("許可されないREMOTE_ADDR [" + remoteAddr + "]");
            return "error.notfound";
        }

        readPostData();
        return SUCCESS;
    }

    @RequestParam
    public void setQuery(String query) {
        this.query = query;
    }
    
    /**
     * Example: the lines " 12", "abc" and "7" trim to 12 and 7 after the digit filter. Both are
     * queued, and message reads "2 issues queued in indexing." A digit line beyond int range makes
     * parseInt throw NumberFormatException, which this method does not catch.
     */
    void readPostData() {
        if (file == null) {
            message = "No file uploaded.";
            return;
        }

        try (Stream<String> stream = Files.lines(file.toPath())) {
            long counter = stream.map(String::trim).filter(NumberUtils::isDigits).map(Integer::parseInt)
                    .map(this::queueIndexing).count();
            
            message = counter + " issues queued in indexing.";
        } catch (IOException e) {
            // The IOException message replaces the summary; lines already processed stay queued.
            message = e.getMessage();
        }
    }
    
    /**
     * Hands indexService an Issue carrying only the id, with null as the first argument. It
     * returns the id so the stream can count it.
     */
    private int queueIndexing(int issueId) {
        Issue issue = new Issue();
        issue.setId(issueId);
        
        indexService.indexingIssue(null, issue);
        
        return issueId;
    }
    
    public String getMessage() {
        return message;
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
