/*
 * Represents a pull request within a project's Git repository. It holds numeric ids for the
 * project, repository, status, assignee and linked issue, along with optional loaded objects for
 * each and a lazily created attachment list. Status is stored as an integer and converted through
 * the nested enum. Summary and description pass through StringUtil.removeControl on the way in.
 * isValid checks the required fields before use, and getKey needs the project and repository
 * objects to be set. Equality and hashing depend only on id.
 */
package jp.co.cyrera.backlog.entity;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import jp.co.cyrera.backlog.dto.git.GitRepository;
import jp.co.cyrera.backlog.util.StringUtil;

/**
 * プルリクエストエンティティクラス
 */
public class PullRequest extends Entity implements Identity {

    public static final String TABLE = "pull_request";

    private static final long serialVersionUID = -4350947948540534877L;

    /**
     * The ids 1, 2 and 3 are what statusId stores. The range check in isValid relies on them being
     * contiguous from OPEN to MERGED.
     */
    public enum PullRequestStatus {
        /**
         * オープン
         */
        OPEN(1),
        /**
         * クローズ
         */
        CLOSED(2),
        /**
         * マージ済
         */
        MERGED(3),
        ;

        private int id;

        private PullRequestStatus(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }

        /**
         * Maps a stored id back to its constant. Any other value, for example 0 or 4, throws
         * IllegalArgumentException.
         */
        public static PullRequestStatus idOf(int id) {
            switch (id) {
                case 1: return OPEN;
                case 2: return CLOSED;
                case 3: return MERGED;
            }
            throw new IllegalArgumentException("Illegal id: " + id);
        }
    }

    /**
     * Names of the summary, description, status, assignee and linked-issue fields, as plain
     * strings.
     */
    public static String FIELD_NAME_SUMMARY = "summary";
    public static String FIELD_NAME_DESCRIPTION = "description";
    public static String FIELD_NAME_STATUS = "status";
    public static String FIELD_NAME_ASSIGNER = "assigner";
    public static String FIELD_NAME_DEPENDENT_ISSUE = "dependentIssue";

    private Integer id;
    private Integer projectId;
    private Integer repositoryId;
    private Integer number;
    private String summary;
    private String description;
    private String base;
    private String branch;
    /**
     * Kept as a raw integer. Use setStatus and getStatus to go through the enum.
     */
    private Integer statusId;
    private Integer assignerId;
    private Integer issueId;
    private String mergeCommit;
    private String baseCommit;
    private String branchCommit;
    private Date closedAt;
    private Date mergedAt;

    /**
     * These loaded objects are independent of the id fields above, so changing projectId,
     * repositoryId, assignerId or issueId does not update them.
     */
    private Project project;
    private GitRepository repository;
    private User createdUser;
    private User assigner;
    private Issue issue;
    private List<PullRequestAttachment> attachments;

    @Override
    public Integer getId() {
        return id;
    }

    @Override
    public void setId(Integer id) {
        this.id = id;
    }

    /**
     * プロジェクトID
     *
     * @return 
     */
    public Integer getProjectId() {
        return projectId;
    }

    public void setProjectId(Integer projectId) {
        this.projectId = projectId;
    }

    /**
     * レポジトリID
     *
     * @return 
     */
    public Integer getRepositoryId() {
        return repositoryId;
    }

    public void setRepositoryId(Integer repositoryId) {
        this.repositoryId = repositoryId;
    }

    /**
     * プルリクエスト番号
     *
     * @return 
     */
    public Integer getNumber() {
        return number;
    }

    public void setNumber(Integer number) {
        this.number = number;
    }

    /**
     * プルリクエストのタイトル
     *
     * @return 
     */
    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        // The stored summary is the argument after StringUtil.removeControl, so it may differ from
        // what was passed in.
        this.summary = StringUtil.removeControl(summary);
    }

    /**
     * プルリクエストの内容
     *
     * @return 
     */
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        // The description goes through the same StringUtil.removeControl step as the summary.
        this.description = StringUtil.removeControl(description);
    }

    /**
     * ベースレポジトリのブランチ
     *
     * @return
     */
    public String getBase() {
        return base;
    }

    public void setBase(String base) {
        this.base = base;
    }

    /**
     * プルリクエストを送ってきたレポジトリのブランチ
     *
     * @return 
     */
    public String getBranch() {
        return branch;
    }

    public void setBranch(String branch) {
        this.branch = branch;
    }

    /**
     * ステータスID
     *
     * @return 
     */
    public Integer getStatusId() {
        return statusId;
    }

    public void setStatusId(Integer statusId) {
        this.statusId = statusId;
    }

    /**
     * 担当者ID
     *
     * @return 
     */
    public Integer getAssignerId() {
        return assignerId;
    }

    public void setAssignerId(Integer assignerId) {
        this.assignerId = assignerId;
    }

    /**
     * 課題ID
     *
     * @return 
     */
    public Integer getIssueId() {
        return issueId;
    }

    public void setIssueId(Integer issueId) {
        this.issueId = issueId;
    }

    /**
     * マージコミット
     *
     * @return 
     */
    public String getMergeCommit() {
        return mergeCommit;
    }

    public void setMergeCommit(String mergeCommit) {
        this.mergeCommit = mergeCommit;
    }

    /**
     * ベースレポジトリのコミットID
     *
     * @return 
     */
    public String getBaseCommit() {
        return baseCommit;
    }

    public void setBaseCommit(String baseCommit) {
        this.baseCommit = baseCommit;
    }

    /**
     * プルリクエストを送ってきたレポジトリのコミットID
     *
     * @return
     */
    public String getBranchCommit() {
        return branchCommit;
    }

    public void setBranchCommit(String branchCommit) {
        this.branchCommit = branchCommit;
    }

    /**
     * クローズ日時
     *
     * @return 
     */
    public Date getClosedAt() {
        return closedAt;
    }

    public void setClosedAt(Date closedAt) {
        this.closedAt = closedAt;
    }

    /**
     * マージ日時
     *
     * @return 
     */
    public Date getMergedAt() {
        return mergedAt;
    }

    public void setMergedAt(Date mergedAt) {
        this.mergedAt = mergedAt;
    }

    /**
     * プロジェクト
     *
     * @return
     */
    public Project getProject() {
        return project;
    }

    public void setProject(Project project) {
        this.project = project;
    }

    /**
     * プロジェクトに属するレポジトリ
     *
     * @return 
     */
    public GitRepository getRepository() {
        return repository;
    }

    public void setRepository(GitRepository repository) {
        this.repository = repository;
    }

    /**
     * プルリクエストを作成したユーザ
     *
     * @return 
     */
    public User getCreatedUser() {
        return createdUser;
    }

    public void setCreatedUser(User createdUser) {
        this.createdUser = createdUser;
    }

    /**
     * プルリクエストの担当者
     *
     * @return 
     */
    public User getAssigner() {
        return assigner;
    }

    public void setAssigner(User assigner) {
        this.assigner = assigner;
    }

    /**
     * プルリクエストの起票に紐づいている課題
     *
     * @return
     */
    public Issue getIssue() {
        return issue;
    }

    public void setIssue(Issue issue) {
        this.issue = issue;
    }

    /**
     * 添付ファイルリスト
     *
     * @return
     */
    public List<PullRequestAttachment> getAttachments() {
        // Creates an empty list on first read, so callers can add to it directly. Once this has
        // run, findAttachment no longer throws.
        if (attachments == null) {
            attachments = new ArrayList<>();
        }
        return attachments;
    }

    public void setAttachments(List<PullRequestAttachment> attachments) {
        // Stores the given list itself, and a later getAttachments returns that same list.
        this.attachments = attachments;
    }

    public void setStatus(PullRequestStatus status) {
        // A null status throws NullPointerException when getId is called on it.
        statusId = status.getId();
    }

    public PullRequestStatus getStatus() {
        // A null statusId throws NullPointerException on unboxing. An id outside 1 to 3 throws
        // IllegalArgumentException from idOf.
        return PullRequestStatus.idOf(statusId);
    }

    public boolean isValid() {
        // Repository, number, summary, description, base, branch and status are required. Project,
        // assignee, issue and the commit fields may be null.
        if (repositoryId == null || number == null || summary == null || description == null || base == null ||
                branch == null || statusId == null) {
            return false;
        }

        // Summary length should not be over 255
        if (summary.length() > 255) {
            return false;
        }

        // Status should be defined in PullRequestStatus
        if (statusId < PullRequestStatus.OPEN.id || statusId > PullRequestStatus.MERGED.id) {
            return false;
        }

        // Base and branch should not have a same value
        if (Objects.equals(base, branch)) {
            return false;
        }

        return true;
    }

    public PullRequestAttachment findAttachment(Integer id) {
        // Throws when attachments were never set and getAttachments was never called, rather than
        // treating that as an empty list.
        if (attachments == null) {
            throw new IllegalStateException("attachments is null.");
        }
        // Matches by value with equals, not by reference. Returns null when no attachment has the
        // given id.
        return attachments.stream().filter(attachment -> attachment.getId().equals(id)).findFirst().orElse(null);
    }

    /**
     * Pull Request Key
     *
     * @return('projectKey/repoName#number')
     */
    public String getKey() {
        // Requires project and repository to be set, or a NullPointerException follows. Project
        // key "PRJ", repository "app" and number 12 give "PRJ/app#12".
        return project.getKey() + "/" + repository.getName() + "#" + number;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The exact class must match, so an instance of a subclass never equals a PullRequest.
        if (o == null || getClass() != o.getClass()) return false;

        PullRequest that = (PullRequest) o;

        // Only id is compared, so two unsaved pull requests (both ids null) count as equal.
        if (id != null ? !id.equals(that.id) : that.id != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Hashes the id only, consistent with equals, and a null id hashes to 0.
        return id != null ? id.hashCode() : 0;
    }

    @Override
    public String toString() {
        // Leaves out baseCommit, branchCommit and all loaded objects, so printing never touches
        // them.
        return "PullRequest{" +
                "id=" + id +
                ", projectId=" + projectId +
                ", repositoryId=" + repositoryId +
                ", number=" + number +
                ", summary='" + summary + '\'' +
                ", description='" + description + '\'' +
                ", statusId=" + statusId +
                ", base='" + base + '\'' +
                ", branch='" + branch + '\'' +
                ", assignerId=" + assignerId +
                ", issueId=" + issueId +
                ", mergeCommit='" + mergeCommit + '\'' +
                ", closedAt=" + closedAt +
                ", mergedAt=" + mergedAt +
                '}';
    }
}
