/*
 * Serializable bean for one commit holding its revision, author, message and date. Every field is
 * set through a setter. toLabel() shortens a full commit ID for display and leaves any other
 * revision text unchanged.
 */
package jp.co.cyrera.backlog.dto.git;

import java.io.Serializable;
import java.util.Date;
import java.util.regex.Pattern;

import jp.co.cyrera.backlog.entity.User;

/**
 * コミット 1 つ (リビジョン、作者、メッセージ、日時)。
 */
public class GitBaseRevision implements Serializable {
    private static final long serialVersionUID = 1L;

    /** 表示に使うコミット ID の桁数 (GitRevisionNode の短縮表現と同じ) */
    private static final int LABEL_LENGTH = 10;

    /**
     * Exactly 40 hexadecimal digits in either case, the length of a full commit ID.
     */
    private static final Pattern OBJECT_ID = Pattern.compile("[0-9a-fA-F]{40}");

    private String revision;
    private User author;
    private String message;
    private Date updated;

    /**
     * 表示用のリビジョン。40 桁のコミット ID は先頭 10 桁に縮め、ブランチ名などはそのまま返す。
     */
    public static String toLabel(String revision) {
        // matches() requires the whole string to fit the pattern. A 40-digit ID becomes its first
        // 10 characters, while "master" or a 7-digit short ID is returned as is. A null revision
        // returns null.
        if (revision != null && OBJECT_ID.matcher(revision).matches()) {
            return revision.substring(0, LABEL_LENGTH);
        }
        return revision;
    }

    /**
     * Derived on each call from revision, so it follows later setRevision calls.
     */
    public String getLabelRevision() {
        return toLabel(revision);
    }

    public String getRevision() {
        return revision;
    }

    public void setRevision(String revision) {
        this.revision = revision;
    }

    public User getAuthor() {
        return author;
    }

    public void setAuthor(User author) {
        this.author = author;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Date getUpdated() {
        return updated;
    }

    public void setUpdated(Date updated) {
        this.updated = updated;
    }
}
