/*
 * Holds the parent and child revisions of a commit. hasParents and hasChildren return false for a
 * null list and for an empty one alike, so callers need not check for null first.
 */
package jp.co.cyrera.backlog.dto.git;

import java.io.Serializable;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;

public class GitGeneration implements Serializable{
    private static final long serialVersionUID = -5403432318768653586L;
    private List<GitBaseRevision> parents;
    private List<GitBaseRevision> children;

    public List<GitBaseRevision> getParents() {
        return parents;
    }

    public void setParents(List<GitBaseRevision> parents) {
        this.parents = parents;
    }

    public List<GitBaseRevision> getChildren() {
        return children;
    }

    public void setChildren(List<GitBaseRevision> children) {
        this.children = children;
    }

    public boolean hasParents() {
    	return CollectionUtils.isNotEmpty(parents);
    }

    public boolean hasChildren() {
        return CollectionUtils.isNotEmpty(children);
    }

}
