/*
 * Turns git Diff hunks plus the old and new texts into display models: a unified commit view and a
 * side-by-side blob view. Both builders split the texts on \n and let GitDiffCreator produce the
 * changed lines with nearby context. They then walk that sequence once, adding a separator
 * wherever consecutive context lines are not adjacent. The hunk list is fixed at construction and
 * can serve several builds.
 */
package jp.co.cyrera.backlog.service.git;

import backlog.git.Diff;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.co.cyrera.backlog.dto.git.GitBlobDiff;
import jp.co.cyrera.backlog.dto.git.GitBlobDiff.GitDiffContent;
import jp.co.cyrera.backlog.dto.git.GitCommitDiff;
import jp.co.cyrera.backlog.dto.git.GitDiff;
import jp.co.cyrera.backlog.dto.git.GitDiffRow;
import jp.co.cyrera.backlog.dto.git.GitDiffRow.RowType;
import jp.co.cyrera.backlog.service.git.GitDiffCreator.GitDiffLine;

public class GitDiffBuilder {

    private final List<Diff> diff;

    public GitDiffBuilder(List<Diff> diff) {
        // Wraps the list without copying it, so this class cannot modify it but changes made by
        // the caller remain visible.
        this.diff = Collections.unmodifiableList(diff);
    }

    public GitCommitDiff buildCommit(String left, String right) {
        final GitCommitDiff ret = new GitCommitDiff();

        // If either text is null, the result is an empty diff rather than an exception.
        if (left == null || right == null) {
            return ret;
        }

        // A limit of -1 keeps trailing empty strings, so "a\n" splits to [a, ""]. Line numbers
        // then match the hunk indices.
        final String[] pre = left.split("\n", -1);
        final String[] cur = right.split("\n", -1);

        final GitDiffCreator creator = new GitDiffCreator(diff, pre, cur);
        final List<GitDiffLine> lines = creator.create();

        GitDiffLine prev = null;
        List<GitDiffLine> changedBuf = new ArrayList<>();
        for (GitDiffLine line : lines) {
            // Changed lines are buffered until the next unchanged line, so each hunk's deletions
            // can be written before its additions.
            if (line.changed) {
                changedBuf.add(line);
            } else if (line.isUnchanged()) {
                processChanged(changedBuf, ret);
                changedBuf = new ArrayList<>();

                // prev may itself be a changed line. A separator appears only when neither side's
                // number follows prev's number.
                if (prev != null && !line.isNext(prev)) {
                    ret.addSeperatorRow();
                }

                ret.addUnchangedRow(line.lnum, line.rnum, line.lline);
            }
            prev = line;
        }
        // Flushes a hunk that reaches the end of the sequence without any context line after it.
        processChanged(changedBuf, ret);
        changedBuf = new ArrayList<>();

        return ret;
    }

    private void processChanged(List<GitDiffLine> changedBuf, GitDiff<? extends GitDiffRow> diff) {
        if (changedBuf.size() == 0) {
            return;
        }

        for (GitDiffLine l : changedBuf) {
            if (RowType.deleted.equals(l.lType)) {
                diff.addDeleteRow(l.lnum, l.lline);
            }
        }

        for (GitDiffLine r : changedBuf) {
            if (RowType.added.equals(r.rType)) {
                diff.addAddRow(r.rnum, r.rline);
            }
        }
    }

    public GitBlobDiff buildBlob(String left, String right) {
        final GitBlobDiff ret = new GitBlobDiff();
        final GitDiffContent leftContent = new GitDiffContent();
        final GitDiffContent rightContent = new GitDiffContent();
        ret.setLeft(leftContent);
        ret.setRight(rightContent);

        if (left == null || right == null) {
            return ret;
        }

        final String[] pre = left.split("\n", -1);
        final String[] cur = right.split("\n", -1);

        final GitDiffCreator creator = new GitDiffCreator(diff, pre, cur);
        final List<GitDiffLine> lines = creator.create();

        GitDiffLine prev = null;
        for (GitDiffLine line : lines) {
            // Each changed line adds one row to each column, and blank rows pad the shorter side.
            // This keeps the left and right columns the same height.
            if (line.changed) {
                if (RowType.blank.equals(line.lType)) {
                    leftContent.addBlankRow("");
                } else if (RowType.deleted.equals(line.lType)) {
                    leftContent.addDeleteRow(line.lnum, line.lline);
                }

                if (RowType.blank.equals(line.rType)) {
                    rightContent.addBlankRow("");
                } else if (RowType.added.equals(line.rType)) {
                    rightContent.addAddRow(line.rnum, line.rline);
                }
            } else if (line.isUnchanged()) {
                if (prev != null && !line.isNext(prev)) {
                    leftContent.addSeperatorRow();
                    rightContent.addSeperatorRow();
                }

                leftContent.addUnchangedRow(line.lnum, line.rnum, line.lline);
                // The right column puts its own line number first and the left number second,
                // mirroring the left column.
                rightContent.addUnchangedRow(line.rnum, line.lnum, line.rline);
            }
            prev = line;
        }
        return ret;
    }
}
