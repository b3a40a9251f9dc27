/*
 * Stores a project's shared files and directories, addressed by project, dir and name. Lookups
 * cover one entry by id or by name, a directory's entries, all directories, the most recently
 * updated entries, a set of ids, a FindSharedFileCondition, an issue or a page.
 */
package jp.co.cyrera.backlog.dao;

import java.util.List;

import jp.co.cyrera.backlog.dto.FindSharedFileCondition;
import jp.co.cyrera.backlog.entity.SharedFile;

public interface SharedFileDao {

    public static final Class<?> BEAN = SharedFile.class;

    public static final String get_ARGS = "id";

    /**
     * Snake-case names that bind projectId, dir and name in parameter order.
     */
    public static final String getByName_ARGS = "project_id,dir,name";

    public static final String getEntries_ARGS = "project_id,dir";

    /**
     * There are no _ARGS, so the two ? placeholders bind positionally to projectId and then num.
     * TYPE = 2 is a fixed filter, and rows come newest updated first, at most num of them.
     */
    public static final String getLatestUpdated_QUERY = "shared_file.PROJECT_ID = ? AND shared_file.TYPE = 2 ORDER BY shared_file.UPDATED DESC LIMIT ?";

    public static final String getAllDirectories_ARGS = "projectId";

    /**
     * The ids array is bound together with projectId, which limits the result to that project.
     */
    public static final String getByIds_ARGS = "projectId,ids";

    public static final String findByCondition_ARGS = "condition";

    public static final String findByIssueId_ARGS = "issueId";

    public static final String findByPageId_ARGS = "pageId";

    void insert(SharedFile bean);

    void update(SharedFile bean);

    void delete(SharedFile bean);

    SharedFile get(Integer id);

    SharedFile getByName(Integer projectId, String dir, String name);

    List<SharedFile> getEntries(Integer projectId, String dir);

    List<SharedFile> getLatestUpdated(Integer projectId, int num);

    List<SharedFile> getAllDirectories(Integer projectId);

    List<SharedFile> getByIds(Integer projectId, Integer[] ids);

    List<SharedFile> findByCondition(FindSharedFileCondition cond);

    List<SharedFile> findByIssueId(Integer issueId);

    List<SharedFile> findByPageId(Integer pageId);
}
