/*
 * Bean holding a repository's branch and tag names, its HEAD and the ref the tree view starts
 * from. Every value is set by the caller, and treeTop is not worked out here from head or
 * branches.
 */
package jp.co.cyrera.backlog.dto.git;

import java.io.Serializable;
import java.util.List;

/**
 * リポジトリのブランチ名とタグ名、HEAD と、ツリー表示の起点 (HEAD、なければ最初のブランチ)。
 */
public class GitRefs implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Lists are stored and returned as the same objects, not copied.
     */
    private List<String> branches;
    private List<String> tags;
    private String head;
    private String treeTop;

    public List<String> getBranches() {
        return branches;
    }

    public void setBranches(List<String> branches) {
        this.branches = branches;
    }

    public List<String> getTags() {
        return tags;
    }

    public void setTags(List<String> tags) {
        this.tags = tags;
    }

    public String getHead() {
        return head;
    }

    public void setHead(String head) {
        this.head = head;
    }

    public String getTreeTop() {
        return treeTop;
    }

    public void setTreeTop(String treeTop) {
        this.treeTop = treeTop;
    }
}
