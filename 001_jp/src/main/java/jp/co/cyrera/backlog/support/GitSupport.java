/*
 * Builds Git clone URLs and parses the ref-and-path part of a repository URL. The two URL methods
 * fill setter-injected format patterns with a host or the full space URL from SpaceService, the
 * project key and the repository name. parse turns a string such as "develop/src/Main.java" into a
 * GitPath of revision, file path, type and optional range revision, trying in order: empty input,
 * a "ref...ref" range, a known branch or tag prefix, then a bare commit hash, and returning null
 * when none fits. The static helpers read branches and tags from GitRefs and keep no state.
 */
package jp.co.cyrera.backlog.support;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.cyrera.backlog.dto.git.GitPath;
import jp.co.cyrera.backlog.dto.git.GitRefs;
import jp.co.cyrera.backlog.entity.Project;
import jp.co.cyrera.backlog.entity.Space;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.service.SpaceService;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.msgpack.rpc.error.RemoteError;

public class GitSupport {

    private String gitSSHUrlPattern;

    private String gitHTTPUrlPattern;

    private Integer gitSSHPort;

    private SpaceService spaceService;

    public void setSpaceService(SpaceService spaceService) {
        this.spaceService = spaceService;
    }

    public void setGitSSHUrlPattern(String gitSSHUrlPattern) {
        this.gitSSHUrlPattern = gitSSHUrlPattern;
    }

    public void setGitHTTPUrlPattern(String gitHTTPUrlPattern) {
        this.gitHTTPUrlPattern = gitHTTPUrlPattern;
    }

    public void setGitSSHPort(Integer gitSSHPort) {
        this.gitSSHPort = gitSSHPort;
    }

    public String getSSHUrl(Space space, Project project, User user, String repoName) {
        // Only the host of the space URL is kept, and a non-default port is appended, e.g. port
        // 2222 gives "host:2222"; the pattern receives host, project key and repository name in
        // that order.
        URI uri = URI.create(spaceService.getSpaceUrl(space));
        String host = uri.getHost();

        // 標準ポート以外はホストにポートを付ける
        if (this.gitSSHPort != 22) {
            host += ":" + this.gitSSHPort;
        }

        return String.format(this.gitSSHUrlPattern, host, project.getKey(), repoName);
    }

    public String getHTTPUrl(Space space, Project project, User user, String repoName) {
        // Unlike the SSH form, the whole space URL fills the first placeholder.
        return String.format(this.gitHTTPUrlPattern, spaceService.getSpaceUrl(space), project.getKey(),
                repoName);
    }

    public GitPath parse(String path, GitRefs refs) {
        if (StringUtils.isEmpty(path)) {
            //パスが指定されていないときは、有効なブランチを推し量る。
            return getValidGitPath(refs);
        }

        // リビジョン範囲が指定された場合
        // 例. master...develop
        GitPath result = toRefRangeGitPathWithComparator(path, refs);
        if (result != null) {
            return result;
        }

        // Both lists are searched because one name can be both a branch and a tag;
        // toRefGitPathFromBranchOrTag then chooses between them.
        String branch = extractRefs(path, refs.getBranches());
        String tag = extractRefs(path, refs.getTags());

        // refの後にパスがある場合
        result = toRefGitPathFromBranchOrTag(path, branch, tag);
        if (result != null) {
            return result;
        }

        // ref なしで Revision を指定
        return toTreeGitPath(path);
    }

    public GitPath getValidGitPath(GitRefs refs) {
        List<String> branches = refs.getBranches();

        String head = refs.getHead();

        String rev;
        if (branches.contains(head)) {
            //headがbranchのばあい優先的に使う
            rev = head;
        } else if (!branches.isEmpty()) {
            //先頭のブランチを使う
            rev = branches.get(0);
        } else {
            //ブランチが取得できない場合は master を指定
            rev = "master";
        }

        return new GitPath(rev, "", GitPath.Type.BRANCH);
    }

    static String COMPARATOR = "...";

    /**
     * Matches "a...b" only when both sides start with a known branch or tag, e.g.
     * "master...develop" gives rev "master", range rev "develop" and an empty path. Each side goes
     * through extractRefs, so "master...develop/x" also qualifies; the helper calls below receive
     * the full path, but only their revs are kept and the path is reset.
     */
    static GitPath toRefRangeGitPathWithComparator(String path, GitRefs refs) {
        int idx = path.indexOf(COMPARATOR);
        // ... がなければ
        if (idx == -1) {
            return null;
        }

        String rev = path.substring(0, idx);
        String branch = extractRefs(rev, refs.getBranches());
        String tag = extractRefs(rev, refs.getTags());
        if (branch == null && tag == null) {
            // どちらもなければ適合しない
            return null;
        }

        String rangeRev = path.substring(idx + 3);
        String rangeBranch = extractRefs(rangeRev, refs.getBranches());
        String rangeTag = extractRefs(rangeRev, refs.getTags());
        if (rangeBranch == null && rangeTag == null) {
            // どちらもなければ適合しない
            return null;
        }

        // 前の REV
        GitPath ref = toRefGitPathFromBranchOrTag(path, branch, tag);
        // 範囲 REV
        GitPath rangeRef = toRefGitPathFromBranchOrTag(path, rangeBranch, rangeTag);
        ref.setRangeRev(rangeRef.getRev());
        // パスは空にする
        ref.setPath("");
        return ref;
    }

    static GitPath toRefGitPathFromBranchOrTag(String path, String branch, String tag) {
        // When both a branch and a tag match, the longer name wins, and a tie goes to the branch.
        if (branch != null && tag != null) {
            // 長い方に合わせる
            if (branch.length() >= tag.length()) {
                // branch を選ぶ
                return toRefGitPath(branch, path, GitPath.Type.BRANCH);
            } else {
                return toRefGitPath(tag, path, GitPath.Type.TAG);
            }
        } else if (branch != null) {
            return toRefGitPath(branch, path, GitPath.Type.BRANCH);
        } else if (tag != null) {
            return toRefGitPath(tag, path, GitPath.Type.TAG);
        }
        return null;
    }

    /**
     * Returns the ref that prefixes path as whole segments, ending at the end of path or at a '/',
     * so "dev" does not match "develop". Reverse sorting puts a longer ref ahead of any shorter
     * ref it extends: for refs "feature" and "feature/a" and path "feature/a/src", the result is
     * "feature/a". Null or empty refs give null.
     */
    static String extractRefs(String path, List<String> refs) {
        if (CollectionUtils.isEmpty(refs)) {
            return null;
        }

        // 降順にソートする
        List<String> sorted = new ArrayList<String>(refs);
        Collections.sort(sorted, new Comparator<String>() {
            @Override
            public int compare(String arg0, String arg1) {
                return arg1.compareTo(arg0);
            }
        });

        for (String ref : sorted) {
            if (path.indexOf(ref) == 0) {
                //先頭一致
                int len = ref.length();
                // 長さが一致するか、'/' があればヒットとみなす
                if (path.length() == len || path.charAt(len) == '/') {
                    return ref;
                }
            }
        }

        return null;
    }

    /**
     * Assumes path starts with ref followed by '/' or nothing, as extractRefs ensures:
     * "master/src/A.java" gives path "src/A.java", and "master" alone gives "".
     */
    static GitPath toRefGitPath(String ref, String path, GitPath.Type type) {
        int len = ref.length();
        String p = "";
        if (path.length() > len) {
            p = path.substring(len + 1);
        }
        return new GitPath(ref, p, type);
    }

    /**
     * A revision is 10 to 40 lowercase hex digits, optionally followed by "..." and a second run
     * of that kind for a range.
     */
    static Pattern REV_PATTERN = Pattern
            .compile("([0-9a-f]{10,40})(?:\\.\\.\\.)?([0-9a-f]{10,40})?");

    /**
     * Only the text before the first '/' must match REV_PATTERN, and the rest becomes the file
     * path. With a range, group 1 becomes rev and group 2 the range rev; otherwise the range rev
     * stays null. Uppercase hex or any non-hex name returns null.
     */
    static GitPath toTreeGitPath(String path) {
        if (StringUtils.isEmpty(path)) {
            return null;
        }

        // 念のため rev だけ抽出して検証する
        int idx = path.indexOf("/");
        String rev = idx == -1 ? path : path.substring(0, idx);
        Matcher m = REV_PATTERN.matcher(rev);
        if (m.matches()) {
            String rangeRev = null;
            if (m.groupCount() == 2 && m.group(2) != null) {
                rev = m.group(1);
                rangeRev = m.group(2);
            }
            // [commit id]/[filePath]
            // [commit id]
            // [commit id]...[commit id]/[filePath]
            String p = idx == -1 ? "" : path.substring(idx + 1);

            GitPath ret = new GitPath(rev, p, GitPath.Type.TREE);
            ret.setRangeRev(rangeRev);
            return ret;
        }
        return null;
    }

    public boolean isError(RemoteError e, String errorString) {

        // Matches only when the data's string form is errorString wrapped in double quotes, e.g.
        // "x" for errorString x.
        String error = e.getData().toString();
        return error.equals("\"" + errorString + "\"");
    }
}
