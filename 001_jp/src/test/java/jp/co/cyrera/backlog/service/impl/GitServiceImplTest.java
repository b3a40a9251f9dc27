/*
 * Runs GitServiceImpl against real bare repositories, with every database-backed collaborator
 * replaced by a proxy. setUp creates a temp root and points the git root system property at it. It
 * then creates a bare repository at SPACE/PRJ/app.git, commits two versions of a.txt on master and
 * one extra file on a topic branch in a separate work repository, and pushes every branch. The
 * space key, project key and repository name match that path. tearDown closes the work repository
 * and deletes the whole root, so each test starts from fresh repositories.
 */
package jp.co.cyrera.backlog.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import backlog.git.rpc.GitRPCClient;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import jp.co.cyrera.backlog.cache.CacheGitManager;
import jp.co.cyrera.backlog.dao.RevisionDao;
import jp.co.cyrera.backlog.dao.SpaceDao;
import jp.co.cyrera.backlog.dto.git.GitCommitDiff;
import jp.co.cyrera.backlog.dto.git.GitDiffRow;
import jp.co.cyrera.backlog.dto.git.GitHistory;
import jp.co.cyrera.backlog.dto.git.GitPath;
import jp.co.cyrera.backlog.dto.git.GitRefs;
import jp.co.cyrera.backlog.dto.git.GitRepository;
import jp.co.cyrera.backlog.entity.Project;
import jp.co.cyrera.backlog.entity.Revision;
import jp.co.cyrera.backlog.entity.Space;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.service.SpaceResourceLocatorService;
import jp.co.cyrera.backlog.service.UserService;
import jp.co.cyrera.backlog.service.git.GitRPCWrapper;
import jp.co.cyrera.backlog.support.GitSupport;

import org.apache.commons.io.FileUtils;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.transport.RefSpec;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * GitServiceImpl on a bare repository the test makes with JGit under backlog.git.root. The DB side (space,
 * revision rows, users, list cache) is answered in memory.
 */
public class GitServiceImplTest {

    private File root;
    private Git work;
    private String first;
    private String second;
    private GitServiceImpl service = new GitServiceImpl();
    private Project project = new Project();
    private GitRepository repo = new GitRepository();

    /**
     * Builds an interface proxy whose calls are all answered by the given function from the method
     * name and arguments. No fake here reads the name, so each one answers every method alike.
     */
    @SuppressWarnings("unchecked")
    private static <T> T fake(Class<T> type, BiFunction<String, Object[], Object> answer) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class[]{type},
                (p, m, args) -> answer.apply(m.getName(), args));
    }

    /**
     * Writes the file into the work tree, stages it and commits it with a fixed author. Returns
     * the new commit id as hex text.
     */
    private String commit(String name, String content, String message) throws Exception {
        FileUtils.writeStringToFile(new File(work.getRepository().getWorkTree(), name), content, "UTF-8");
        work.add().addFilepattern(name).call();
        return work.commit().setMessage(message).setAuthor("jdoe", "jdoe@example.com").call().name();
    }

    @Before
    public void setUp() throws Exception {
        root = Files.createTempDirectory("git-root").toFile();
        System.setProperty("backlog.git.root", root.getPath());
        File bare = new File(root, "SPACE/PRJ/app.git");
        Git.init().setBare(true).setDirectory(bare).call().close();
        // The initial branch is named master explicitly because the tests address it by that name.
        work = Git.init().setDirectory(new File(root, "work")).setInitialBranch("master").call();
        first = commit("a.txt", "one\ntwo\nthree\n", "first");
        second = commit("a.txt", "one\nTWO\nthree\n", "second");
        // topic branches off at second and then gets one commit that master lacks, which keeps it
        // unmerged for the deletion test.
        work.branchCreate().setName("topic").call();
        work.checkout().setName("topic").call();
        commit("b.txt", "topic\n", "topic only");
        // All local branches are pushed under the same names, so the bare repository gets both
        // master and topic.
        work.push().setRemote(bare.toURI().toString()).setRefSpecs(new RefSpec("refs/heads/*:refs/heads/*")).call();

        Space space = new Space();
        space.setId(1);
        space.setKey("SPACE");
        project.setId(1);
        project.setSpaceId(1);
        project.setKey("PRJ");
        repo.setId(1);
        repo.setName("app");
        GitRPCClient client = new GitRPCClient("localhost", 0);
        // Every listing misses the cache.
        CacheGitManager cache = fake(CacheGitManager.class, (m, a) -> null);
        service.setSpaceDao(fake(SpaceDao.class, (m, a) -> space));
        service.setSpaceResourceLocatorService(fake(SpaceResourceLocatorService.class,
                (m, a) -> new GitRPCWrapper(client.getRPC(), cache)));
        // The revision rows a push would have stored: one per asked id, in the asked order.
        service.setRevisionDao(fake(RevisionDao.class, (m, a) -> ((List<String>) a[1]).stream().map(id -> {
            // Only the second argument, the id list, is read, and every row gets the current time
            // as its commit date.
            Revision r = new Revision();
            r.setRevision(id);
            r.setCommittedOn(new Date());
            return r;
        }).collect(Collectors.toList())));
        // Every user lookup answers null, so the service must work with no commit author matched
        // to a user.
        service.setUserService(fake(UserService.class, (m, a) -> null));
        service.setGitSupport(new GitSupport());
    }

    @After
    public void tearDown() throws Exception {
        work.close();
        FileUtils.deleteDirectory(root);
    }

    @Test
    public void historyListsCommitsNewestFirst() {
        GitHistory history = service.getHistory(project, repo, new GitPath("master", "", GitPath.Type.BRANCH));
        List<String> revisions = new ArrayList<>();
        history.getDateHistories().forEach(d -> d.getRevisions().forEach(r -> revisions.add(r.getRevision())));
        // The commits are gathered across the date groups in order: second, then first. The topic
        // commit does not appear, and isLast holds.
        assertEquals(List.of(second, first), revisions);
        assertTrue(history.isLast());
    }

    @Test
    public void commitDiffShowsChangedLine() {
        // The path pairs second with a.txt, so the rows show that commit's change from two to TWO.
        GitCommitDiff diff = service.getCommitDiff(project, repo,
                new GitPath(second, "a.txt", GitPath.Type.TREE), true, false);
        List<String> changed = diff.getRows().stream()
                .filter(r -> r.getRowType() == GitDiffRow.RowType.deleted || r.getRowType() == GitDiffRow.RowType.added)
                .map(r -> r.getRowType() + ":" + r.getContent()).collect(Collectors.toList());
        // Only the changed line appears, as a deleted row with the old text followed by an added
        // row with the new text.
        assertEquals(List.of("deleted:two", "added:TWO"), changed);
    }

    @Test
    public void blobDiffIgnoringWhitespace() throws Exception {
        // The spaced commit goes onto master after second and is pushed again so the bare
        // repository has it.
        work.checkout().setName("master").call();
        String spaced = commit("a.txt", "one\nTWO  \nthree\n", "spaces");
        work.push().setRemote(new File(root, "SPACE/PRJ/app.git").toURI().toString())
                .setRefSpecs(new RefSpec("refs/heads/*:refs/heads/*")).call();
        GitPath path = new GitPath(second, "a.txt", GitPath.Type.TREE);
        // The range runs from second to spaced, which differ only by trailing spaces on the second
        // line.
        path.setRangeRev(spaced);
        // With the flag true the whitespace-only change yields null; with it false a diff is
        // returned.
        assertNull(service.getBlobDiff(project, repo, path, true));
        assertNotNull(service.getBlobDiff(project, repo, path, false));
    }

    @Test
    public void refsOfAnEmptyRepositoryHaveNoTreeTop() throws Exception {
        // A second bare repository with no commits; renaming repo makes the service read this one.
        Git.init().setBare(true).setDirectory(new File(root, "SPACE/PRJ/empty.git")).call().close();
        repo.setName("empty");
        GitRefs refs = service.getRefs(project, repo);
        // The repository has no branches, so there is no tree top either.
        assertTrue(refs.getBranches().isEmpty());
        assertNull(refs.getTreeTop());
    }

    @Test
    public void unmergedBranchIsKeptUnlessForced() {
        User user = new User();
        user.setUserId("jdoe");
        // topic holds a commit master lacks, so deletion is refused without force and succeeds
        // with force.
        assertFalse(service.deleteBranch(project, repo, "topic", false, user));
        assertTrue(service.deleteBranch(project, repo, "topic", true, user));
    }
}
