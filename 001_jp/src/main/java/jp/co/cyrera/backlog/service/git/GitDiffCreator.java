/*
 * Expands git Diff hunks into an ordered list of GitDiffLine rows, each pairing left and right
 * line numbers and text. Unchanged context lines are placed before and after each hunk. Within a
 * hunk, deleted and added lines are paired by position, with blank padding on the shorter side.
 * GitDiffLine is the mutable row type read by GitDiffBuilder. Its loose equals lets create skip a
 * context line already added after the previous hunk.
 */
package jp.co.cyrera.backlog.service.git;

import backlog.git.Diff;

import java.util.ArrayList;
import java.util.List;

import jp.co.cyrera.backlog.dto.git.GitDiffRow.RowType;

class GitDiffCreator {
    /**
     * The context loops run from 0 to MARGIN_SIZE inclusive, so up to three context lines surround
     * each side of a hunk.
     */
    private static final int MARGIN_SIZE = 2;

    final List<Diff> diff;
    final String[] left;
    final String[] right;

    GitDiffCreator(List<Diff> diff, String[] left, String[] right) {
        this.diff = diff;
        this.left = left;
        this.right = right;
    }

    List<GitDiffLine> create() {
        List<GitDiffLine> ret = new ArrayList<>();

        int len = diff.size();
        for (int k = 0; k < len; k++) {
            Diff d = diff.get(k);

            // Hunk bounds are 0-based, while marginA and marginB are 1-based line numbers. With
            // beginA of 5, the context rows are numbered 3, 4 and 5, which reads indices 2 to 4.
            // Numbers below 1 are skipped near the start of the file.
            for (int i = MARGIN_SIZE; i >= 0; i--) {
                int marginA = d.beginA - i;
                int marginB = d.beginB - i;
                if (marginA <= 0 || marginB <= 0) {
                    continue;
                }
                GitDiffLine unchanged = GitDiffLine.createUnchanged(marginA, marginB, left[marginA - 1]);

                // Skips a line that the previous hunk's trailing context already added.
                if (!ret.contains(unchanged)) {
                    ret.add(unchanged);
                }
            }

            ret.addAll(createChanged(d));

            Diff next = null;
            if (k != (len - 1)) {
                next = diff.get(k + 1);
            }

            for (int i = 0; i <= MARGIN_SIZE; i++) {
                // Because endA is exclusive, endA + 1 is the 1-based number of the first line
                // after the hunk.
                int marginA = d.endA + i + 1;
                int marginB = d.endB + i + 1;

                // No trailing context reaches the last element of either array.
                if (marginA >= left.length || marginB >= right.length) {
                    continue;
                }

                // Stops before reaching the next hunk's begin index. That line and the ones just
                // before it are left to the next hunk's leading context.
                if (next != null && (marginA >= next.beginA || marginB >= next.beginB)) {
                    continue;
                }
                GitDiffLine unchanged = GitDiffLine.createUnchanged(marginA, marginB, left[marginA - 1]);
                ret.add(unchanged);
            }
        }
        return ret;
    }

    /**
     * Allocates max(sizeA, sizeB) blank rows, then fills the left side with deletions from the top
     * and the right side with additions. With 2 deletions and 3 additions, the third row keeps a
     * blank left side while its right side holds an added line.
     */
    List<GitDiffLine> createChanged(Diff d) {
        int max = d.sizeA();
        int changedMax = Math.max(max, d.sizeB());

        List<GitDiffLine> current = new ArrayList<>(changedMax);

        for (int i = 0; i < changedMax; i++) {
            current.add(GitDiffLine.createBlank());
        }

        if (d.hasDelete()) {
            for (int i = d.beginA; i < d.endA; i++) {
                GitDiffLine blank = current.get(i - d.beginA);
                blank.lnum = i + 1;
                blank.lline = left[i];
                blank.lType = RowType.deleted;
                blank.changed = true;
            }
        }

        if (d.hasAdd()) {
            for (int i = d.beginB; i < d.endB; i++) {
                GitDiffLine blank = current.get(i - d.beginB);
                blank.rnum = i + 1;
                blank.rline = right[i];
                blank.rType = RowType.added;
                blank.changed = true;
            }
        }
        return current;
    }

    /**
     * A number of -1 marks a side that has no line. The changed flag is true when either side came
     * from the hunk.
     */
    static class GitDiffLine {
        int lnum;
        int rnum;

        String lline;
        String rline;

        RowType lType;
        RowType rType;

        boolean changed;

        static GitDiffLine createBlank() {
            GitDiffLine ret = new GitDiffLine();
            ret.lnum = -1;
            ret.rnum = -1;
            ret.lline = "";
            ret.rline = "";
            ret.lType = RowType.blank;
            ret.rType = RowType.blank;
            ret.changed = false;
            return ret;
        }

        static GitDiffLine createUnchanged(int lnum, int rnum, String content) {
            GitDiffLine ret = new GitDiffLine();
            ret.lnum = lnum;
            ret.rnum = rnum;
            ret.lline = content;
            ret.rline = content;
            ret.lType = RowType.unchanged;
            ret.rType = RowType.unchanged;
            ret.changed = false;
            return ret;
        }

        @Override
        public String toString() {
            StringBuilder buf = new StringBuilder();
            buf.append("(" + lnum).append(",").append(rnum + ")").append("[");
            buf.append(lType.mark + ":" + lline).append(",").append(rType.mark + ":" + rline).append("]");
            return buf.toString();
        }

        public boolean isUnchanged() {
            RowType unchanged = RowType.unchanged;
            return unchanged.equals(lType) && unchanged.equals(rType);
        }

        /**
         * Two rows are adjacent if either side's number is exactly one more than the previous
         * row's number on that side.
         */
        public boolean isNext(GitDiffLine prev) {
            return lnum == prev.lnum + 1 || rnum == prev.rnum + 1;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == null || !(obj instanceof GitDiffLine)) {
                return false;
            }

            GitDiffLine target = (GitDiffLine) obj;
            if (lnum == -1 && target.lnum == -1) {
                return rnum == target.rnum;
            } else if (rnum == -1 && target.rnum == -1) {
                return lnum == target.lnum;
            } else {
                return lnum == target.lnum || rnum == target.rnum;
            }

        }
    }
}
