/*
 * Holds a wiki page search: project, tag name, text query and sort, with the pager's offset and
 * limit. getQueryString turns the query into a LIKE pattern whose backslash, % and _ characters
 * are escaped, so they match literally.
 */
package jp.co.cyrera.backlog.dto;

import org.seasar.dao.pager.DefaultPagerCondition;

public class FindWikiCondition extends DefaultPagerCondition {
    private static final long serialVersionUID = -4532420392997369792L;

    private Integer projectId;

    private String tagName;

    private String query;

    private String sort;

    public FindWikiCondition() {
        // The limit is set to -1 instead of a positive page size.
        setLimit(-1);
    }

    public void setProjectId(Integer projectId) {
        this.projectId = projectId;
    }

    public Integer getProjectId() {
        return projectId;
    }

    public void setTagName(String tagName) {
        this.tagName = tagName;
    }

    public String getTagName() {
        return tagName;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public String getQuery() {
        return query;
    }

    /**
     * Throws IllegalArgumentException when the query is null or empty, because escape rejects it.
     * Otherwise, for example, "50%" becomes "%50\%%".
     */
    public String getQueryString() {
        return "%" + escape(query) + "%";
    }

    public void setSort(String sort) {
        this.sort = sort;
    }

    public String getSort() {
        return sort;
    }

    String escape(String str) {
        if (str == null || str.length() == 0) {
            throw new IllegalArgumentException("空以外の文字列を指定してください");
        }
        // Backslashes are doubled first. The later steps add backslashes of their own, and those
        // must not be doubled again. For example, "a_b\" becomes "a\_b\\".
        str = str.replaceAll("\\\\", "\\\\\\\\");
        str = str.replaceAll("\\%", "\\\\%");
        str = str.replaceAll("\\_", "\\\\_");
        return str;
    }
}
