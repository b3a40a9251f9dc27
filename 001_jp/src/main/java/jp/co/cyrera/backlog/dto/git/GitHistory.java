/*
 * Holds commit history grouped by date, together with a last flag and the next and nextOffset
 * values kept for the caller. Each GitDateHistory collects the revisions of one date in the order
 * in which addRevision is called.
 */
package jp.co.cyrera.backlog.dto.git;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class GitHistory implements Serializable {
    private static final long serialVersionUID = 3770987278848178662L;
    private List<GitDateHistory> dateHistories;
    private boolean last;
    private String next;
    private int nextOffset;

    public void setDateHistories(List<GitDateHistory> dateHistories) {
        this.dateHistories = dateHistories;
    }

    public List<GitDateHistory> getDateHistories() {
        return this.dateHistories;
    }

    public void setLast(boolean last) {
        this.last = last;
    }

    public boolean isLast() {
        return this.last;
    }

    public void setNext(String next) {
        this.next = next;
    }

    public String getNext() {
        return next;
    }

    public int getNextOffset() {
        return nextOffset;
    }

    public void setNextOffset(int nextOffset) {
        this.nextOffset = nextOffset;
    }

    public static class GitDateHistory {
        private Date date;
        /**
         * Starts empty so addRevision can append at once; setRevisions replaces the list, and
         * after setRevisions(null) addRevision throws NullPointerException.
         */
        private List<GitBaseRevision> revisions = new ArrayList<GitBaseRevision>();

        public Date getDate() {
            return date;
        }

        public void setDate(Date date) {
            this.date = date;
        }

        public List<GitBaseRevision> getRevisions() {
            return revisions;
        }

        public void setRevisions(List<GitBaseRevision> revisions) {
            this.revisions = revisions;
        }

        public void addRevision(GitBaseRevision revision) {
            this.revisions.add(revision);
        }
    }
}
