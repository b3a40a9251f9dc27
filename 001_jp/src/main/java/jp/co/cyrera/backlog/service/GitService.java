/*
 * Declares Git operations for a project: its Git settings, internal repositories, repositories a
 * user can reach, read views of refs, trees, revisions, blobs, diffs and history, and pull
 * requests with comments, merging and branch deletion. Nearly every read or merge method takes a
 * Project and a GitRepository together, so callers first obtain the repository from getRepository
 * or getRepositories.
 */
package jp.co.cyrera.backlog.service;

import java.sql.Timestamp;
import java.util.List;
import java.util.Map;

import jp.co.cyrera.backlog.dto.FindPullRequestCondition;
import jp.co.cyrera.backlog.dto.git.GitBaseRevision;
import jp.co.cyrera.backlog.dto.git.GitBlob;
import jp.co.cyrera.backlog.dto.git.GitBlobDiff;
import jp.co.cyrera.backlog.dto.git.GitBranch;
import jp.co.cyrera.backlog.dto.git.GitChangeset;
import jp.co.cyrera.backlog.dto.git.GitCommitDiff;
import jp.co.cyrera.backlog.dto.git.GitGeneration;
import jp.co.cyrera.backlog.dto.git.GitHistory;
import jp.co.cyrera.backlog.dto.git.GitNetwork;
import jp.co.cyrera.backlog.dto.git.GitPath;
import jp.co.cyrera.backlog.dto.git.GitRefs;
import jp.co.cyrera.backlog.dto.git.GitRepository;
import jp.co.cyrera.backlog.dto.git.GitRevision;
import jp.co.cyrera.backlog.dto.git.GitTag;
import jp.co.cyrera.backlog.dto.git.GitTreePath;
import jp.co.cyrera.backlog.entity.Git;
import jp.co.cyrera.backlog.entity.Project;
import jp.co.cyrera.backlog.entity.PullRequest;
import jp.co.cyrera.backlog.entity.PullRequestAttachment;
import jp.co.cyrera.backlog.entity.PullRequestComment;
import jp.co.cyrera.backlog.entity.User;

public interface GitService {
	/* サムネイル画像の最大サイズ */
	public static final int MAX_THUMBNAIL_SIZE = 300;

	/**
	 * These int constants are compile-time values, so Java inlines 100 and 200 into each class
	 * that reads them. After changing either, recompile those classes too.
	 */
	public static final int BRANCH_DIFF_HISTORY_LIMIT = 100;
	public static final int BRANCH_DIFF_PATH_LIMIT = 200;

	/**
	 * Reads the project's Git entity; updateGit writes one back, with author as the acting user.
	 */
	public Git getGit(Project project);

	public void updateGit(Project project, User author, Git git);

	/**
	 * バックログにGITリポジトリを作成する
	 */
	public void createInternalRepository(Project project, User author);

	/**
	 * バックログのGITリポジトリを削除する
	 */
	public void deleteInternalRepository(Project project, User author);

	/**
     * バックログのGITリポジトリの名前を変更する
     */
    public void moveInternalRepository(Project project, User author, String oldKey, String newKey);

	/**
	 * プロジェクト参加しているユーザがアクセスできるGITリポジトリ一覧を取得する
	 */
	public List<GitRepository> getRepositories(Project project, User user);

	/**
	 * プロジェクト参加しているユーザがアクセスできるGITリポジトリ一覧を取得する(全プロジェクト)
	 */
	public List<GitRepository> getRepositories(User user);

	/**
	 * プロジェクト参加してるユーザがアクセスできるGITリポジトリ一覧を取得する(全プロジェクト)<br>
	 * リポジトリに合わせてプロジェクトも取得する
	 */
	public List<GitRepository> getRepositories(User user, boolean hasPushInfo);

	/**
	 * GITリポジトリを追加する
	 */
	public void createRepository(Project project, User author, GitRepository repository);

	/**
	 * GITリポジトリを更新する
	 */
	public void updateRepository(Project project, User author, GitRepository repository);

	/**
	 * GITリポジトリを削除する
	 */
	public void deleteRepository(Project project, User author, GitRepository repository);

	/**
	 * GITリポジトリを取得する
	 */
	public GitRepository getRepository(Project project, User user, String repositoryName);

	/**
	 * Id form of the name lookup above; both take the user as well as the project.
	 */
	public GitRepository getRepository(Project project, User user, Integer repositoryId);

	/**
	 * Resolves the owning project from a repository id alone, for callers that have no Project
	 * yet.
	 */
	public Project getProjectByRepositoryId(Integer repositoryId);

	public GitRefs getRefs(Project project, GitRepository repository);

	public List<GitTreePath> getList(Project project, GitRepository repository, GitPath path);

	/**
	 * Full revision lookup by a revision string; getSimpleRevision is the reduced form.
	 */
	public GitRevision getRevision(Project project, GitRepository repository, String revision);

	/**
	 * 簡易版のリビジョン情報を取得する
	 */
	public GitRevision getSimpleRevision(Project project, GitRepository repository, String revision);

	/**
	 * getCommitDiffWithBlobId below takes the same modified and ignoreWS flags.
	 */
	public GitCommitDiff getCommitDiff(Project project, GitRepository repository, GitPath path,
			boolean modified, boolean ignoreWS);

	/**
	 * Returns one blob addressed by a GitPath, the same path type that the tree and history calls
	 * take.
	 */
	public GitBlob getBlob(Project project, GitRepository repository, GitPath path);

	/**
	 * Overload without an offset. The next one starts the result at offset.
	 */
	public GitHistory getHistory(Project project, GitRepository repository, GitPath path);
	public GitHistory getHistory(Project project, GitRepository repository, GitPath path, int offset);

	/**
	 * maxCount bounds how many revisions are returned for one path, unlike getHistory, which
	 * returns a GitHistory value.
	 */
	public List<GitBaseRevision> getBlobHistory(Project project, GitRepository repository,
			GitPath path, int maxCount);

	/**
	 * ignoreWhiteSpaces plays the role that ignoreWS plays in the commit diff calls.
	 */
	public GitBlobDiff getBlobDiff(Project project, GitRepository repository, GitPath path,
			boolean ignoreWhiteSpaces);

	public GitGeneration getGeneration(Project project, GitRepository repository, GitPath path);

	public GitNetwork getNetwork(Project project, GitRepository repository);

	/**
	 * Returns lists of users grouped under string keys for one repository.
	 */
	public Map<String, List<User>> getBranchUsers(Project project, GitRepository repository);

	/**
	 * ブランチを取得する。指定したブランチ名のブランチを検索する
	 * ブランチがない場合、nullを補完して指定順に並び替える
	 */
	public List<GitBranch> getBranches(Project project, GitRepository repository,
			List<String> branchNames);

	/**
	 * タグを取得する。指定したタグ名のタグを検索する
	 * タグがない場合、nullを補完して指定順に並び替える
	 */
	public List<GitTag> getTags(Project project, GitRepository repository, List<String> tagNames);

	/**
	 * Looks up a pull request by its own id; the next overload finds it by project, repository id
	 * and number.
	 */
	public PullRequest getPullRequest(Integer pullRequestId);

	public PullRequest getPullRequest(Project project, Integer repositoryId, Integer number);

	/**
	 * Filters a project's pull requests by a condition object. findAllPullRequestAsId takes the
	 * same condition type without a project and returns ids only.
	 */
	public List<PullRequest> findPullRequest(Project project, FindPullRequestCondition condition);

	public List<Integer> findAllPullRequestAsId(final FindPullRequestCondition condition);

	/**
	 * Pull requests of a project narrowed by issue id and user.
	 */
	public List<PullRequest> findPullRequest(Project project, Integer issueId,
			User user);

	/**
	 * Open pull requests assigned to a user; the next method returns those the user created.
	 */
	public List<PullRequest> findAssignedOpenPullRequest(User assignedUser);

	public List<PullRequest> findCreatedOpenPullRequest(User user);

	/**
	 * 担当者か作成者が自分のクローズ以外のプルリクエストを取得する
	 */
	public List<PullRequest> findNotClosedByCreatedOrAssigned(User user);

	/**
	 * 担当者か作成者が自分のプルリクエストの数を取得する
	 */
	public int countByCreatedOrAssigned(User user);

	/**
	 * Adds a pull request with its attachments and the user ids to notify; it returns nothing,
	 * while updatePullRequest returns a PullRequest.
	 */
	public void addPullRequest(GitRepository repository, PullRequest pullRequest,
			List<PullRequestAttachment> attachmentList, List<Integer> notifyIds);

	/**
	 * comment is a String sent along with the update, and notifyIds lists the users to notify.
	 */
	public PullRequest updatePullRequest(GitRepository repository, PullRequest pullRequest,
			String comment, List<Integer> notifyIds);

	/**
	 * Single comment by id; the overload below returns a pull request's comments filtered by the
	 * from timestamp.
	 */
	public PullRequestComment getPullRequestComment(Integer prCommentId);

	public List<PullRequestComment> getPullRequestComment(PullRequest pullRequest, Timestamp from);

	/**
	 * Mirrors addPullRequest for comments: attachments and notify ids travel with the new comment.
	 */
	public void addPullRequestComment(GitRepository repository, PullRequest pullRequest,
			PullRequestComment prComment, List<PullRequestAttachment> attachmentList,
			List<Integer> notifyIds);

	public void updateComment(PullRequestComment prComment);

	public void deleteComment(PullRequestComment comment);

	/**
	 * 指定したリポジトリで指定したステータスのプルリクエストの数を取得する
	 */
	public int countPullRequestByStatus(Integer repositoryId, PullRequest.PullRequestStatus status);

	/**
	 * Reports the outcome as a boolean; deleteUnmerge is passed through for unmerged branches, and
	 * user is the acting user.
	 */
	public boolean deleteBranch(Project project, GitRepository repository, String branchName,
			boolean deleteUnmerge, User user);

	/**
	 * マージできるか低速判定
	 */
	public boolean canMerge(Project project, GitRepository repository, PullRequest pullRequest);

	/**
	 * マージ実行
	 */
	public String merge(Project project, GitRepository repository, PullRequest pullRequest,
			User mergeUser, String mergeLog);

	/**
	 * シンボリック参照を作成する( ブランチを参照するタグを進める )
	 */
	public boolean createSymbolicRef(Project project, GitRepository repository,
			PullRequest pullRequest);

	/**
	 * 確定をマークする( タグをクリアする )
	 */
	public boolean updateToNormalRef(Project project, GitRepository repository,
			PullRequest pullRequest);

	/**
	 * ユーザが利用可能なリポジトリ一覧を取得する
	 */
	public List<Git> getGitByUser(User user);

	public void updateDisplayOrder(Integer projectId, Integer[] gitIds);

	/**
	 * 指定したパスがblobかtreeか判別するメソッド
	 */
	public Boolean isBlob(Project project, GitRepository repository, GitPath path);

	/**
	 * 履歴を表示するファイルブランチ差分メソッド
	 *
	 * @param project
	 * @param repository
	 * @param path branchCommitDiffsRepositoryがargs[1]のpathが設定された状態のもの
	 */
	public GitHistory getBranchDiffHistories(Project project, GitRepository repository, GitPath path);

	/**
	 * limit caps the changes from basePointObjectId to comparisonObjectId.
	 */
	public GitChangeset getChangesetBetweenTwoCommits(Project project, GitRepository repository,
			String basePointObjectId, String comparisonObjectId, int limit);

	/**
	 * ブロブIDを指定して差分を取得する
	 */
	public GitCommitDiff getCommitDiffWithBlobId(final Project project,
			final GitRepository repository, final String newId, final String oldId,
			final boolean modified, final boolean ignoreWS);
}
