/*
 * Splits a wiki page name into its last segment and a breadcrumb list of parent directories.
 * Splitting happens only when the project's setting turns tree view on; otherwise the whole name
 * is kept with no parents. Each Directory pairs one segment with the encoded path from the root
 * down to it.
 */
package jp.co.cyrera.backlog.webwork.wiki;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.co.cyrera.backlog.entity.Page;
import jp.co.cyrera.backlog.entity.Project;
import jp.co.cyrera.backlog.entity.ProjectSetting;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

public class PageName implements WikiConstants {

    private final String name;
    private final List<Directory> parents;

    public PageName(Project project, ProjectSetting projectSetting, Page page) {

        // A null setting counts as off, so those pages show their full name.
        if (Boolean.TRUE == projectSetting.getUseWikiTreeView()) {
            // StringUtils.split skips empty tokens, so "a//b/" gives ["a","b"], with name "b" and
            // parent "a". A name with only one token, such as "/a/", is kept whole.
            String[] tokens = StringUtils.split(page.getName(), "/");
            if (tokens.length <= 1) {
                name = page.getName();
                parents = Collections.emptyList();
            } else {
                name = tokens[tokens.length - 1];
                parents = toDirectory(ArrayUtils.subarray(tokens, 0, tokens.length - 1));
            }
        } else {
            name = page.getName();
            parents = Collections.emptyList();
        }
    }

    /**
     * Builds one entry per token with the cumulative path as its query: ["a","b"] becomes ("a",
     * encode("a")) and ("b", encode("a/b")).
     */
    private List<Directory> toDirectory(String[] tokens) {
        List<Directory> directories = new ArrayList<Directory>();
        for (int i = 0; i < tokens.length; i++) {
            String query = StringUtils.join(ArrayUtils.subarray(tokens, 0, i + 1), "/");

            Directory directory = new Directory(tokens[i], Page.encode(query));

            directories.add(directory);
        }
        return directories;
    }

    public String getName() {
        return name;
    }

    public List<Directory> getParents() {
        return parents;
    }

    public static class Directory {

        private final String name;
        private final String query;

        public Directory(String name, String query) {
            this.name = name;
            this.query = query;
        }

        public String getName() {
            return name;
        }

        public String getQuery() {
            return query;
        }

        @Override
        public String toString() {
            return "Directory{" +
                    "name='" + name + '\'' +
                    ", query='" + query + '\'' +
                    '}';
        }
    }

    @Override
    public String toString() {
        return "PageName{" +
                "name='" + name + '\'' +
                ", parents=" + parents +
                '}';
    }
}
