/*
 * A generator is built once per export with the message source, the named value converters, a date
 * formatter and a comment count. createHeader then gives the heading row, and createLine gives one
 * row per issue. Both walk BASE_COLUMNS in the same order and end with exactly commentCount
 * comment cells, so every row lines up with the header. converterMap must contain every converter
 * name that BASE_COLUMNS uses. ExportServiceImpl handles its subclass,
 * AttributeExportLineGenerator, through this same type.
 */
package jp.co.cyrera.backlog.service.impl;

import com.opensymphony.xwork.TextProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import jp.co.cyrera.backlog.entity.Comment;
import jp.co.cyrera.backlog.entity.Issue;
import jp.co.cyrera.backlog.support.ExportValueConverter;
import jp.co.cyrera.backlog.util.DateFormatUtil;

/**
 * 課題のエクスポート (CSV / Excel) の 1 行を作る。列は課題の基本項目 (BASE_COLUMNS の順)、
 * 続いて新しい順に commentCount 件のコメント。
 * <p>
 * 基本項目の値は converterMap の変換 (名前 object, date, datetime, list) に、課題を根とする
 * OGNL 式を渡して得る。見出しはメッセージ lbl.export.&lt;項目&gt;。
 */
class ExportLineGenerator {

    /** 見出しのキー、変換の名前、OGNL 式 */
    private static final String[][] BASE_COLUMNS = {
        { "id", "object", "id" },
        { "projectId", "object", "projectId" },
        { "projectName", "object", "project.name" },
        { "keyId", "object", "keyId" },
        { "key", "object", "key" },
        { "issueTypeId", "object", "issueTypeId" },
        { "issueType", "object", "issueType.name" },
        { "componentId", "list", "components.id" },
        { "component", "list", "components.name" },
        { "versionId", "list", "versions.id" },
        { "version", "list", "versions.name" },
        { "milestoneId", "list", "fixedVersions.id" },
        { "milestone", "list", "fixedVersions.name" },
        { "summary", "object", "summary" },
        { "description", "object", "description" },
        { "statusId", "object", "statusId" },
        { "status", "object", "statusLocalizedLabel" },
        { "priorityId", "object", "priority" },
        { "priority", "object", "priorityLocalizedLabel" },
        { "resolutionId", "object", "resolutionId" },
        { "resolution", "object", "resolutionLocalizedLabel" },
        { "assignerId", "object", "assignerId" },
        { "assigner", "object", "assigner.name" },
        { "createdUserId", "object", "createdUserId" },
        { "createdUser", "object", "createdUser.name" },
        { "created", "datetime", "created" },
        { "startDate", "date", "startDate" },
        { "limitDate", "date", "limitDate" },
        { "estimatedHours", "object", "estimatedHours" },
        { "actualHours", "object", "actualHours" },
        { "updatedUserId", "object", "updatedUserId" },
        { "updatedUser", "object", "updatedUser.name" },
        { "updated", "datetime", "updated" },
        { "parentIssueId", "object", "parentIssueId" },
    };

    private final TextProvider textProvider;

    /**
     * Keyed by converter name, which is the second element of each BASE_COLUMNS row.
     */
    private final Map<String, ExportValueConverter> converterMap;

    private final DateFormatUtil dateUtil;

    /**
     * The fixed width of the comment block, both in the header and in every line.
     */
    private final int commentCount;

    ExportLineGenerator(TextProvider textProvider, Map<String, ExportValueConverter> converterMap,
            DateFormatUtil dateUtil, int commentCount) {
        this.textProvider = textProvider;
        this.converterMap = converterMap;
        this.dateUtil = dateUtil;
        this.commentCount = commentCount;
    }

    protected List<String> createHeader() {
        List<String> ret = new ArrayList<String>();
        ret.addAll(createBaseHeader());
        ret.addAll(createCommentHeader());
        return ret;
    }

    protected List<String> createLine(Issue issue) {
        List<String> ret = new ArrayList<String>();
        ret.addAll(createBaseLine(issue));
        ret.addAll(createCommentLine(issue));
        return ret;
    }

    protected List<String> createBaseHeader() {
        List<String> ret = new ArrayList<String>(BASE_COLUMNS.length);
        for (String[] column : BASE_COLUMNS) {
            // The first element forms the message key, as in lbl.export.summary.
            ret.add(textProvider.getText("lbl.export." + column[0]));
        }
        return ret;
    }

    protected List<String> createBaseLine(Issue issue) {
        List<String> ret = new ArrayList<String>(BASE_COLUMNS.length);
        for (String[] column : BASE_COLUMNS) {
            // The third element is the expression the converter evaluates on the issue; for
            // example, the list converter receives components.name.
            ret.add(converterMap.get(column[1]).convert(column[2], issue));
        }
        return ret;
    }

    /**
     * "コメント1" から "コメント&lt;commentCount&gt;" まで (lbl.export.comment に番号を渡す)。
     */
    protected List<String> createCommentHeader() {
        List<String> ret = new ArrayList<String>(commentCount);
        for (int i = 1; i <= commentCount; i++) {
            // The number is passed as a message argument, so a commentCount of 5 gives five
            // headings numbered 1 to 5.
            ret.add(textProvider.getText("lbl.export.comment", Arrays.asList(String.valueOf(i))));
        }
        return ret;
    }

    /**
     * 本文のあるコメントを課題の comments の順に commentCount 件まで、"[日時 投稿者] 本文" の形で並べる。
     * 足りない分は空欄。
     */
    protected List<String> createCommentLine(Issue issue) {
        List<String> ret = new ArrayList<String>(commentCount);
        // A null comment list leaves only blank cells.
        if (issue.getComments() != null) {
            for (Comment comment : issue.getComments()) {
                // This is checked first, so once commentCount cells are filled, no further comment
                // is examined.
                if (ret.size() >= commentCount) {
                    break;
                }
                // Comments with null or empty text take no cell, so a later comment with text
                // moves up.
                if (comment.getContent() == null || comment.getContent().length() == 0) {
                    continue;
                }
                // A comment with no creator shows as "[date ] text".
                String user = comment.getCreatedUser() == null ? "" : comment.getCreatedUser().getName();
                // The date pattern is read from the format.datetime.1 message.
                ret.add("[" + dateUtil.format(textProvider.getText("format.datetime.1"), comment.getCreated()) + " " + user
                        + "] " + comment.getContent());
            }
        }
        // Two text comments with a commentCount of 5 leave three empty cells to add here.
        while (ret.size() < commentCount) {
            ret.add("");
        }
        return ret;
    }
}
