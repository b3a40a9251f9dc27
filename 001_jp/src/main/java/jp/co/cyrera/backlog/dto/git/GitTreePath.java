/*
 * Data holder for one row of a tree listing: a name plus three flags, each set through its own
 * setter, with everything else about the row inherited from GitBaseRevision.
 */
package jp.co.cyrera.backlog.dto.git;

/**
 * ツリー表示の 1 行 (ファイルかディレクトリ) と、それを最後に変更したコミット。
 * 不明なパスとサブモジュールにはコミットの情報がない。
 */
public class GitTreePath extends GitBaseRevision {
    private static final long serialVersionUID = 1L;

    private String name;
    /**
     * These flags are plain booleans that default to false, so a row counts as a known,
     * non-directory, non-submodule path until a setter says otherwise.
     */
    private boolean dir;
    private boolean unknownPath;
    private boolean submodule;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isDir() {
        return dir;
    }

    public void setDir(boolean dir) {
        this.dir = dir;
    }

    public boolean isUnknownPath() {
        return unknownPath;
    }

    public void setUnknownPath(boolean unknownPath) {
        this.unknownPath = unknownPath;
    }

    public boolean isSubmodule() {
        return submodule;
    }

    public void setSubmodule(boolean submodule) {
        this.submodule = submodule;
    }
}
