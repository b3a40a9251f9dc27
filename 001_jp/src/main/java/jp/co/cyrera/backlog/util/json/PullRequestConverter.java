/*
 * Turns pull requests, their comments, changelog entries, attachments and git commit diffs into
 * JSON trees built with JsonBuilder. A list call maps each element through the matching
 * single-item converter. Each converter nests user and issue JSON from IssueToJsonConverter2,
 * looks up localized labels through the TextProvider, and renders wiki text when a WikiService was
 * supplied. Dates are emitted twice: once in ISO 8601 and once under "localized" using the
 * configured pattern. The constructor fixes the state that all instance methods share; the diff
 * converters are static and need no instance.
 */
package jp.co.cyrera.backlog.util.json;

import com.opensymphony.xwork.TextProvider;

import java.util.List;
import java.util.stream.Collectors;

import jp.co.cyrera.backlog.dto.AttachmentImageInfo;
import jp.co.cyrera.backlog.dto.AttachmentTarget;
import jp.co.cyrera.backlog.dto.git.GitCommitDiff;
import jp.co.cyrera.backlog.dto.git.GitRepository;
import jp.co.cyrera.backlog.entity.AttachmentInfo;
import jp.co.cyrera.backlog.entity.Project;
import jp.co.cyrera.backlog.entity.PullRequest;
import jp.co.cyrera.backlog.entity.PullRequestAttachment;
import jp.co.cyrera.backlog.entity.PullRequestComment;
import jp.co.cyrera.backlog.multilang.LocaleContext;
import jp.co.cyrera.backlog.service.AttributeService;
import jp.co.cyrera.backlog.service.WikiService;
import jp.co.cyrera.backlog.service.impl.PullRequestChangelog;
import jp.co.cyrera.backlog.service.impl.PullRequestChangelogFactory;
import jp.co.cyrera.backlog.service.wiki.BacklogFilterContext;
import jp.co.cyrera.backlog.util.ConvertUtil;
import jp.co.cyrera.backlog.util.DateFormatUtil;
import jp.co.cyrera.backlog.util.FileIconUtil;
import jp.co.cyrera.backlog.util.LocaleUtil;
import jp.co.cyrera.backlog.util.json.builder.Json;
import jp.co.cyrera.backlog.util.json.builder.JsonArray;
import jp.co.cyrera.backlog.util.json.builder.JsonBuilder;
import jp.co.cyrera.backlog.util.json.builder.Property;
import jp.co.cyrera.backlog.webwork.dispatcher.UrlEncoder;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.velocity.tools.generic.DateTool;
import org.json.JSONException;

public class PullRequestConverter {
    /**
     * Used only to report a changelog that fails to parse while a comment is being converted.
     */
    private static final Log LOG = LogFactory.getLog(PullRequestConverter.class);
    
    private final TextProvider textProvider;
    private final WikiService wikiService;
    private final DateFormatUtil dateFormatUtil;
    /**
     * Pattern handed to dateFormatUtil.format for every "localized" date value, separate from the
     * ISO 8601 output.
     */
    private final String dateFormat;
    private final IssueToJsonConverter2 issueToJsonConverter;
    /**
     * Filter context used only when rendering a pull request description; the comment converters
     * build or receive their own contexts instead.
     */
    private final BacklogFilterContext ctx;
    
    /**
     * wikiService may be null: each rendering call checks for it and emits a null formatted field
     * instead. The same wikiService and TextProvider are passed on to the issue converter.
     */
    public PullRequestConverter(AttributeService attributeService, WikiService wikiService, String pattern, TextProvider tp) {
        this.wikiService = wikiService;
        // The locale context current at construction is fixed into dateFormatUtil, so a converter
        // formats all later dates in that locale.
        LocaleContext localeContext = LocaleUtil.getCurrentLocaleContext();
        DateTool dt = new DateTool();
        this.dateFormatUtil = new DateFormatUtil(dt, localeContext);
        this.dateFormat = pattern;
        this.issueToJsonConverter = IssueToJsonConverter2.create(attributeService, wikiService, tp);
        this.textProvider = tp;
        this.ctx = new BacklogFilterContext();
    }

    /**
     * Order is kept, and an empty list yields an empty JSON array.
     */
    public JsonArray<Json> convertPullRequestList(final List<PullRequest> list) {
        List<Json> jsonList = list.stream().map(this::convertPullRequest)
                .collect(Collectors.toList());
        return JsonBuilder.array(jsonList);
    }
    
    /**
     * プルリクエストをJSONに変換します。<br>
     *
     * @param pullRequest プルリクエスト
     * @return JSON
     */
    public Json convertPullRequest(final PullRequest pullRequest) {
        // The description is rendered with checklists disabled, and the AttachmentImageInfo names
        // this pull request's id as the attachment target. The status name comes from a label key
        // ending in the status id, so status id 2 reads "lbl.git.pullRequest.status.2". Each of
        // the four dates is emitted as ISO 8601 and again under "localized".
        final Json json = JsonBuilder.json(
                JsonBuilder.property("repository", convertGitRepository(pullRequest.getRepository())),
                JsonBuilder.property("number", pullRequest.getNumber()),
                JsonBuilder.property("summary", pullRequest.getSummary()),
                JsonBuilder.property("description", pullRequest.getDescription()),
                JsonBuilder.property("formattedDescription",
                        wikiService == null
                                ? null
                                : wikiService.render(pullRequest.getDescription(), pullRequest.getProject(), BacklogFilterContext.CHECK_LIST_DISABLED, new AttachmentImageInfo(AttachmentTarget.PULL_REQUEST, pullRequest.getId(), null), ctx)),
                JsonBuilder.property("base", pullRequest.getBase()),
                JsonBuilder.property("branch", pullRequest.getBranch()),
                JsonBuilder.property("status", JsonBuilder.json(
                        JsonBuilder.property("id", pullRequest.getStatusId()),
                        JsonBuilder.property("name", textProvider.getText("lbl.git.pullRequest.status." + pullRequest.getStatusId())))),
                JsonBuilder.property("assigner", IssueToJsonConverter2.convertUser(pullRequest.getAssigner())),
                JsonBuilder.property("issue", issueToJsonConverter.convertIssue(pullRequest.getIssue())),
                JsonBuilder.property("mergeCommit", pullRequest.getMergeCommit()),
                JsonBuilder.property("baseCommit", pullRequest.getBaseCommit()),
                JsonBuilder.property("branchCommit", pullRequest.getBranchCommit()),
                JsonBuilder.property("attachments", convertAttachments(pullRequest.getAttachments())),
                JsonBuilder.property("closedAt", dateFormatUtil.toIso8601Format(pullRequest.getClosedAt(), true)),
                JsonBuilder.property("mergedAt", dateFormatUtil.toIso8601Format(pullRequest.getMergedAt(), true)),
                JsonBuilder.property("created", dateFormatUtil.toIso8601Format(pullRequest.getCreated(), true)),
                JsonBuilder.property("createdUser", IssueToJsonConverter2.convertUser(pullRequest.getCreatedUser())),
                JsonBuilder.property("updated", dateFormatUtil.toIso8601Format(pullRequest.getUpdated(), true)),
                JsonBuilder.property("localized", JsonBuilder.json(
                        JsonBuilder.property("closedAt", dateFormatUtil.format(dateFormat, pullRequest.getClosedAt())),
                        JsonBuilder.property("mergedAt", dateFormatUtil.format(dateFormat, pullRequest.getMergedAt())),
                        JsonBuilder.property("created", dateFormatUtil.format(dateFormat, pullRequest.getCreated())),
                        JsonBuilder.property("updated", dateFormatUtil.format(dateFormat, pullRequest.getUpdated())))));
        return json;
    }
    
    /**
     * One context is shared by every comment in the list: checklists are off and the existProjects
     * and existRepositories params are set to null. Each conversion overwrites its attachment
     * image info with the same pull request id, so sharing the context gives the same result for
     * each comment.
     */
    public JsonArray<Json> convertPullRequestCommentList(final List<PullRequestComment> list, final Project project, final PullRequest pullRequest) {
        BacklogFilterContext ctx = new BacklogFilterContext();
        ctx.setChecklistEnabled(false);
        ctx.setParam("existProjects", null);
        ctx.setParam("existRepositories", null);
        List<Json> jsonList = list.stream()
                .map(comment -> convertPullRequestComment(comment, project, pullRequest, ctx))
                .collect(Collectors.toList());
        return JsonBuilder.array(jsonList);
    }
    
    /**
     * プルリクエストのコメントをJSONに変換します。<br>
     *
     * @param comment プルリクエストのコメント
     * @param project プルリクエストが紐づくプロジェクト
     * @return JSON
     */
    public Json convertPullRequestComment(final PullRequestComment comment, final Project project, final PullRequest pullRequest) {
        // A fresh context is built for each call, with checklists off. Unlike the list variant, it
        // sets no existProjects or existRepositories params.
        BacklogFilterContext ctx = new BacklogFilterContext();
        ctx.setChecklistEnabled(false);
        return convertPullRequestComment(comment, project, pullRequest, ctx);
    }
    
    /**
     * プルリクエストのコメントをJSONに変換します。<br>
     *
     * @param comment プルリクエストのコメント
     * @param project プルリクエストが紐づくプロジェクト
     * @param pullRequest プルリクエスト
     */
    public Json convertPullRequestComment(final PullRequestComment comment, final Project project, final PullRequest pullRequest, final BacklogFilterContext ctx) {
        // Stays null if parsing fails, so the comment is still returned with a null "changelog".
        // Only JSONException is caught here; any other exception propagates to the caller.
        JsonArray<Json> changelogJson = null; 
        try {
            final PullRequestChangelog changelog = PullRequestChangelogFactory.create(comment.getChangelog());
            changelogJson = convertPullRequestChangelog(changelog, pullRequest);
        } catch (JSONException e) {
            LOG.error("プルリクエストの changelog のパースに失敗しました。", e);
        }
        // Mutates the caller's context, so the context keeps this attachment info after the method
        // returns.
        ctx.setAttachmentImageInfo(new AttachmentImageInfo(AttachmentTarget.PULL_REQUEST, pullRequest.getId()));

        final Json json = JsonBuilder.json(
                JsonBuilder.property("id", comment.getId()),
                JsonBuilder.property("oldBlobId", comment.getOldBlobId()),
                JsonBuilder.property("newBlobId", comment.getNewBlobId()),
                JsonBuilder.property("filePath", comment.getFilePath()),
                JsonBuilder.property("position", comment.getPosition()),
                JsonBuilder.property("content", comment.getContent()),
                JsonBuilder.property("formattedContent", wikiService == null
                        ? null
                        : wikiService.render(comment.getContent(), project, ctx)),
                JsonBuilder.property("changelog", changelogJson),
                JsonBuilder.property("commitComment", comment.isCommitComment()),
                JsonBuilder.property("created", dateFormatUtil.toIso8601Format(comment.getCreated(), true)),
                JsonBuilder.property("createdUser", IssueToJsonConverter2.convertUser(comment.getCreatedUser())),
                JsonBuilder.property("notifyResource", CommentToJsonConverter.notifyResourceToJson(comment.getNotifyResourceList())),
                JsonBuilder.property("localized", JsonBuilder.json(
                        JsonBuilder.property("created", dateFormatUtil.format(dateFormat, comment.getCreated())))));
        return json;
    }
    
    /**
     * Entries are converted in order, and pullRequest is passed on so attachment entries can be
     * resolved against its current attachments.
     */
    public JsonArray<Json> convertPullRequestChangelog(final PullRequestChangelog changelog, final PullRequest pullRequest) {
        List<Json> jsonList = changelog.getEntries().stream()
                .map(e -> convertChangelogEntry(e, pullRequest))
                .collect(Collectors.toList());
        return JsonBuilder.array(jsonList);
    }
    
    /**
     * Builds one display row from a changelog entry, localizing the field name and, depending on
     * the field, its values.
     */
    private Json convertChangelogEntry(final PullRequestChangelog.PullRequestChangelogEntry entry, final PullRequest pullRequest) {
        final String field = entry.getFieldName();
        // The label key is built from the raw field name, e.g. "summary" gives
        // "lbl.git.pullRequest.summary". Only the label is emitted; the raw name is used just for
        // the branch below and for isCommit.
        final String localizedField = textProvider.getText("lbl.git.pullRequest." + field);
        String originalValue = entry.getOriginalValue();
        String newValue = entry.getNewValue();
        // Three cases. For status, each non-null value becomes its status label, and null stays
        // null. For notification, only a non-null new value is localized, and the original is
        // emitted raw, possibly null. For any other field, a null is replaced by the "lbl.notSet"
        // text, so original null and new "main" yields that text and "main".
        if (field.equals("status")) {
            if (originalValue != null) {
                originalValue = getStatusValue(originalValue);
            }
            if (newValue != null) {
                newValue = getStatusValue(newValue);
            }
        } else if (field.equals("notification")) {
            if (newValue != null) {
                newValue = textProvider.getText("lbl.git.pullRequest.notification." + newValue);
            }
        } else {
            if (originalValue == null) {
                originalValue = textProvider.getText("lbl.notSet");
            }
            if (newValue == null) {
                newValue = textProvider.getText("lbl.notSet");
            }
        }
        // Null when the entry has no attachment info or the pull request no longer holds that
        // attachment.
        final Json attachment = attachmentToJson(entry.getAttachmentInfo(), pullRequest);
        return JsonBuilder.json(
                JsonBuilder.property("field", localizedField),
                JsonBuilder.property("originalValue", originalValue),
                JsonBuilder.property("newValue", newValue),
                JsonBuilder.property("attachment", attachment),
                JsonBuilder.property("isCommit", field.equals("commit")));
    }

    /**
     * Serves both original and new values despite the parameter name; it maps a status id to its
     * label text.
     */
    private String getStatusValue(String originalValue) {
        return textProvider.getText("lbl.git.pullRequest.status." + originalValue);
    }
    
    /**
     * The name comes from the changelog info, while the size and the image and pdf flags come from
     * the pull request's current attachment. Here the size is formatted as human-readable text,
     * whereas convertAttachment emits the raw size.
     */
    private Json attachmentToJson(AttachmentInfo attachmentInfo, PullRequest pullRequest) {
        if (attachmentInfo == null) {
            return null;
        }
        final PullRequestAttachment attachment = pullRequest.findAttachment(attachmentInfo.getAttachmentId());
        if (attachment == null) {
            return null;
        }
        final String name = attachmentInfo.getAttachmentName();
        // The encoded form is emitted alongside the plain name so clients can put it into a path.
        final String nameUriEncoded = UrlEncoder.encodeRFC2396(name);
        return JsonBuilder.json(
                JsonBuilder.property("id", attachmentInfo.getAttachmentId()),
                JsonBuilder.property("icon", FileIconUtil.getFileIcon(name)),
                JsonBuilder.property("name", name),
                JsonBuilder.property("nameUriEncoded", nameUriEncoded),
                JsonBuilder.property("size", ConvertUtil.formatHumanReadableByte(attachment.getSize())),
                JsonBuilder.property("image", attachment.isImage()),
                JsonBuilder.property("pdf", attachment.isPdf()));
    }
    
    /**
     * A missing repository gives a null "repository" property rather than an empty object.
     */
    private Json convertGitRepository(final GitRepository repository) {
        if (repository == null) {
            return null;
        }
        return JsonBuilder.json(
                JsonBuilder.property("id", repository.getId()),
                JsonBuilder.property("name", repository.getName()));
    }
    
    /**
     * The list itself must be non-null because it is streamed directly; null elements become null
     * entries through convertAttachment.
     */
    public JsonArray<Json> convertAttachments(final List<PullRequestAttachment> attachments) {
        final List<Json> list = attachments.stream().map(this::convertAttachment).collect(Collectors.toList());
        return JsonBuilder.array(list);
    }
    
    /**
     * プルリクエスト添付ファイルをJSONに変換します。<br>
     *
     * @param attachment プルリクエスト添付ファイル
     * @return JSON
     */
    public Json convertAttachment(final PullRequestAttachment attachment) {
        if (attachment == null) {
            return null;
        }
        // For attachment id 5, the path begins "/downloadPullRequestAttachment/5/" and is followed
        // by the encoded file name.
        final String url = "/downloadPullRequestAttachment/" + attachment.getId() + "/" + UrlEncoder.encodeRFC2396(attachment.getName());
        // "created" uses the static single-argument ISO formatter, not the instance formatter with
        // the true flag that the pull request and comment dates use.
        return JsonBuilder.json(
                JsonBuilder.property("id", attachment.getId()),
                JsonBuilder.property("name", attachment.getName()),
                JsonBuilder.property("size", attachment.getSize()),
                JsonBuilder.property("icon", FileIconUtil.getFileIcon(attachment.getName())),
                JsonBuilder.property("url", url),
                JsonBuilder.property("image", attachment.isImage()),
                JsonBuilder.property("pdf", attachment.isPdf()),
                JsonBuilder.property("contentType", attachment.getContentType()),
                JsonBuilder.property("created", DateFormatUtil.toIso8601Format(attachment.getCreated())),
                JsonBuilder.property("localized", JsonBuilder.json(
                        JsonBuilder.property("created",
                                dateFormatUtil.format(dateFormat, attachment.getCreated())))));
    }
    
    /**
     * The order of checks decides the type: large wins over submodule, and submodule wins over
     * binary. "binary" needs both a non-text diff and size() equal to 0, so a non-text diff with
     * size() 3 that is neither large nor submodule is reported as "text". The condition reads
     * size(), while the output reads getSize().
     */
    public static Json convertGitCommitDiff(GitCommitDiff diff) {
        final String type;
        if (diff.isLarge()) {
            type = "large";
        } else if (diff.isSubmodule()) {
            type = "submodule";
        } else if (!diff.isText() && diff.size() == 0) {
            type = "binary";
        } else {
            type = "text";
        }
        return JsonBuilder.json(
                JsonBuilder.property("type", type),
                JsonBuilder.property("size", diff.getSize()),
                JsonBuilder.property("rows", JsonBuilder.array(diff.getRows().stream().map(
                        PullRequestConverter::convertGitCommitDiffRow).collect(Collectors.toList()))));
    }
    
    /**
     * Copies each row field unchanged; the rows keep the order returned by getRows().
     */
    public static Json convertGitCommitDiffRow(GitCommitDiff.GitCommitDiffRow diff) {
        return JsonBuilder.json(
                JsonBuilder.property("type", diff.getType()),
                JsonBuilder.property("leftLabel", diff.getLeftLabel()),
                JsonBuilder.property("rightLabel", diff.getRightLabel()),
                JsonBuilder.property("separator", diff.isSeparator()),
                JsonBuilder.property("content", diff.getContent()));
    }
}
