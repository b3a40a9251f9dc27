/*
 * Holds the filter settings for incoming mail: whether replies are excluded, and a list of
 * exclusion words. The constructor applies the defaults through init. That method can be called
 * again to reset them.
 */
package jp.co.cyrera.backlog.dto;

import java.io.Serializable;

import jp.co.cyrera.backlog.util.ArrayUtil;

public class IssuePostMailRuleFilteringDto implements Serializable {

    private static final long serialVersionUID = 5746656116876207499L;

    private Boolean exceptReply;
    private String[] exceptWords;

    public IssuePostMailRuleFilteringDto() {
        init();
    }

    public void init() {
        // Replies are excluded by default. The word list goes through the setter, so even the
        // default null passes through ArrayUtil.removeNullOrEmpty.
        this.setExceptReply(true);
        this.setExceptWords(null);
    }

    public void setExceptReply(Boolean exceptReply) {
        this.exceptReply = exceptReply;
    }

    public Boolean getExceptReply() {
        return exceptReply;
    }

    public String[] getExceptWords() {
        return exceptWords;
    }

    public void setExceptWords(String[] exceptWords) {
        // The filtered array from ArrayUtil.removeNullOrEmpty is what gets stored. The getter
        // returns it as is.
        this.exceptWords = ArrayUtil.removeNullOrEmpty(exceptWords);
    }
}
