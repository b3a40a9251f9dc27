/*
 * Bundles a list of shared files into one change-set entity. The entity keeps the full count but
 * at most four of the files. Its author, timestamps and user ids all come from the first file in
 * the list.
 */
package jp.co.cyrera.backlog.service.file;

import java.sql.Timestamp;
import java.util.List;

import jp.co.cyrera.backlog.entity.Entity;
import jp.co.cyrera.backlog.entity.SharedFile;
import jp.co.cyrera.backlog.entity.User;

public class SharedFileChangeSet extends Entity {
    private static final long serialVersionUID = -9116481660102082323L;
    private static final int HOLD_SHARED_FILE_SIZE = 4;
    private final User user;
    private final List<SharedFile> files;
    private final int count;

    /**
     * Must Call Me With At Least One Element
     * @param files
     */
    public SharedFileChangeSet(List<SharedFile> files) {
        // The count is read before trimming: 7 files give a count of 7, while getFiles returns 4.
        this.count = files.size();
        if(files.size() > HOLD_SHARED_FILE_SIZE) {
            // subList is a view over the caller's list, not a copy, so later changes to that list
            // show through here.
            this.files = files.subList(0, HOLD_SHARED_FILE_SIZE);
        } else {
            this.files = files;
        }
        // An empty list throws IndexOutOfBoundsException here. Both the created and updated times
        // take the first file's updated time.
        final SharedFile firstFile = files.get(0);
        this.user = firstFile.getAuthor();
        final Timestamp updated = firstFile.getUpdated();
        setCreated(updated);
        setUpdated(updated);
        setCreatedUserId(firstFile.getCreatedUserId());
        setUpdatedUserId(firstFile.getUpdatedUserId());
    }

    public List<SharedFile> getFiles() {
        return files;
    }

    public User getUser() {
        return user;
    }

    public int getCount() {
        return count;
    }
}
