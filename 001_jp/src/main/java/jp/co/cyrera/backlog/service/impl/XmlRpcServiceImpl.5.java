package jp.co.cyrera.backlog.service.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.co.cyrera.backlog.BacklogRuntimeException;
import jp.co.cyrera.backlog.dto.timeline.ActivityType;
import jp.co.cyrera.backlog.entity.Comment;
import jp.co.cyrera.backlog.entity.Issue;
import jp.co.cyrera.backlog.entity.NotifyResource;
import jp.co.cyrera.backlog.entity.Page;
import jp.co.cyrera.backlog.entity.PageAttachment;
import jp.co.cyrera.backlog.entity.Project;
import jp.co.cyrera.backlog.entity.Resolution;
import jp.co.cyrera.backlog.entity.Status;
import jp.co.cyrera.backlog.entity.TemporaryAttachment;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.security.AuthorizationService;
import jp.co.cyrera.backlog.service.CommentService;
import jp.co.cyrera.backlog.service.IssueService;
import jp.co.cyrera.backlog.service.NotifyResourceService;
import jp.co.cyrera.backlog.service.PageAttachmentService;
import jp.co.cyrera.backlog.service.PageService;
import jp.co.cyrera.backlog.service.ProjectService;
import jp.co.cyrera.backlog.service.StatusService;
import jp.co.cyrera.backlog.service.TemporaryAttachmentService;
import jp.co.cyrera.backlog.service.UserService;
import jp.co.cyrera.backlog.service.XmlRpcRuntimeException;
import jp.co.cyrera.backlog.service.XmlRpcService;
import jp.co.cyrera.backlog.service.xmlrpc.XmlRpcConstants;
import jp.co.cyrera.backlog.service.xmlrpc.XmlRpcUtil;
import jp.co.cyrera.backlog.util.SQLExceptionMessage;
import org.apache.commons.lang.StringUtils;
import org.seasar.framework.exception.SQLRuntimeException;

public class XmlRpcServiceImpl extends BaseService implements XmlRpcService, XmlRpcConstants {

    /** 権限サービス */
    private AuthorizationService authorizationService;
    /** プロジェクトサービス */
    private ProjectService projectService;
    /** 課題サービス */
    private IssueService issueService;
    /** 課題状態サービス */
    private StatusService statusService;
    /** コメントサービス */
    private CommentService commentService;
    /** ユーザサービス */
    private UserService userService;
    /** Wikiページサービス */
    private PageService pageService;
    /** Wiki添付ファイルサービス */
    private PageAttachmentService pageAttachmentService;
    /** 一時添付ファイルサービス */
    private TemporaryAttachmentService temporaryAttachmentService;
    /** 通知サービス */
    private NotifyResourceService notifyResourceService;

    @Override
    public Map<String, Object> deleteWiki(Map<String, Object> wikiMap) {
        if (wikiMap == null)
            throw new XmlRpcRuntimeException(getText("err.xmlrpc.required.wikiMap"));

        // Wiki ID
        String wikiIdStr = getEntryToString(wikiMap, "id");
        if (wikiIdStr == null || StringUtils.isBlank(wikiIdStr))
            throw new XmlRpcRuntimeException(getText("err.xmlrpc.required.wikiId"));

        Integer wikiId = XmlRpcUtil.string2integer(wikiIdStr);
        if (wikiId == null)
            throw new XmlRpcRuntimeException(getText("err.xmlrpc.invalid.wikiId"));

        // 更新通知
        boolean mailNotify = false;
        if (wikiMap.containsKey("mailNotify")) {
            mailNotify = "1".equals(wikiMap.get("mailNotify").toString());
        }

        // 既存のWikiページ取得
        Page existencePage = pageService.getPage(wikiId);
        if (existencePage == null)
            throw new XmlRpcRuntimeException(getText("err.xmlrpc.wikiNotFound"));

        Project project = projectService.getProject(existencePage.getProjectId());
        User loginUser = getUserSession().getUser();
        if (project == null)
            throw new XmlRpcRuntimeException(getText("err.xmlrpc.projectNotFound"));

        // Wikiページ編集権限チェック
        if (!authorizationService.canEditWiki(loginUser, project.getId(), existencePage)) {
            log.warn("権限のないユーザがXML-RPCでWiki登録しようとしました [user.id=" + loginUser.getId() + "wikiId=" + wikiId + "]");
            // エラーメッセージはWikiが存在しないエラーと同じにする
            throw new XmlRpcRuntimeException(getText("err.xmlrpc.wikiNotFound"));
        }

        try {
            pageService.deletePage(existencePage, mailNotify);
        } catch (SQLRuntimeException e) {
            throw new XmlRpcRuntimeException(SQLExceptionMessage.get(e));
        }

        // XML-RPCレスポンス用にWikiをMapへ変換する
        Map<String, Object> responseWikiMap = new HashMap<String, Object>();
        wiki2map(existencePage, mailNotify, responseWikiMap);

        return responseWikiMap;
    }


    @Override
    public Object[] addWikiAttachment(Map<String, Object> map) {
        if (map == null)
            throw new XmlRpcRuntimeException(getText("err.xmlrpc.required.wikiMap"));

        if (!getCurrentSpace().getLicence().isWikiAttachment())
            throw new XmlRpcRuntimeException(getText("err.xmlrpc.invalid.plan"));

        Integer wikiId = XmlRpcUtil.getEntryToInteger(map, "id");

        // 既存のWikiページ取得
        Page page = pageService.getPage(wikiId);
        if (page == null)
            throw new XmlRpcRuntimeException(getText("err.xmlrpc.wikiNotFound"));

        User loginUser = getUserSession().getUser();

        // Wiki添付ファイル追加権限チェック
        if (!authorizationService.canCreatePageAttachment(loginUser, page.getProjectId(), wikiId)) {
            log.info("権限のないユーザがWiki添付ファイルを追加しようとしました [pageId=" + wikiId + ", user.id=" + loginUser.getId() + "]");
            throw new XmlRpcRuntimeException(getText("err.xmlrpc.wikiNotFound"));
        }

        List<TemporaryAttachment> temporaryAttachments = extractTemporaryAttachment(map, loginUser);
        List<PageAttachment> pageAttachments = new ArrayList<PageAttachment>(temporaryAttachments.size());
        for (TemporaryAttachment temporaryAttachment : temporaryAttachments) {
            pageAttachments.add(temporaryAttachment.asPageAttachment());
        }

        try {
            for (PageAttachment attachment : pageAttachments) {
                attachment.setPageId(wikiId);
                pageAttachmentService.insert(getCurrentSpace(), attachment);
            }

        } catch (StorageLimitException e) {
            throw new XmlRpcRuntimeException(getText("err.noEnoughStorage"));
        }

        ArrayList<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
        for (PageAttachment attachment : pageAttachments) {
            result.add(pageAttachment2Map(attachment));
        }
        return result.toArray();
    }

    @Override
    public Map<String, Object> deleteWikiAttachment(Integer id) {
        if (id == null)
            throw new XmlRpcRuntimeException(getText("err.xmlrpc.required.wikiMap"));

        if (!getCurrentSpace().getLicence().isWikiAttachment())
            throw new XmlRpcRuntimeException(getText("err.xmlrpc.invalid.plan"));

        // 既存の添付ファイル取得
        PageAttachment attachment = pageAttachmentService.getAttachment(id);
        if (attachment == null)
            throw new XmlRpcRuntimeException(getText("err.xmlrpc.wikiAttachmentNotFound"));

        User loginUser = getUserSession().getUser();

        // Wikiページ添付ファイル編集権限チェック
        if (!authorizationService.canEditPageAttachment(loginUser, attachment.getId())) {
            log.info("権限のないユーザがWiki添付ファイルを削除しようとしました [attachmentId=" + id + ", user.id=" + loginUser.getId() + "]");
            throw new XmlRpcRuntimeException(getText("err.xmlrpc.wikiNotFound"));
        }

        pageAttachmentService.delete(getCurrentSpace(), attachment);

        return pageAttachment2Map(attachment);
    }


    @Override
    public Object[] getResolutions() {
        List<Resolution> list = Resolution.resolutions();
        List<Map<String, Object>> resolutions = new ArrayList<Map<String, Object>>(list.size());
        for (Resolution resolution : list) {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("id", resolution.getId());
            map.put("name", resolution.getLocalizedLabel());
            resolutions.add(map);
        }
        return resolutions.toArray();
    }


    @Override
    public Object[] getStatuses() {
        List<Map<String, Object>> statuses = new ArrayList<Map<String, Object>>();
        List<Status> statusList = statusService.getStatuses();
        for (Status status : statusList) {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("id", status.getId());
            map.put("name", status.getLocalizedLabel());
            statuses.add(map);
        }
        return statuses.toArray();
    }


    @Override
    public Object[] getActivityTypes() {
        List<Map<String, Object>> activityTypes = new ArrayList<Map<String, Object>>();
        for (ActivityType type : ActivityType.types()) {
            activityTypes.add(type.toMap());
        }
        return activityTypes.toArray();
    }

    @Override
    public Map<String, Object> addComment(Map<String, Object> commentMap) {
        if (commentMap == null)
            throw new XmlRpcRuntimeException(getText("err.xmlrpc.required.commentMap"));

        String issueKey = getEntryToString(commentMap, "key");
        if (issueKey == null || StringUtils.isBlank(issueKey))
            throw new XmlRpcRuntimeException(getText("err.xmlrpc.required.issueKey"));

        if (!isValidIsueKey(issueKey))
            throw new XmlRpcRuntimeException(getText("err.xmlrpc.invalid.issueKey"));

        String content = getEntryToString(commentMap, "content");
        if (content == null || StringUtils.isBlank(content))
            throw new XmlRpcRuntimeException(getText("err.xmlrpc.required.content"));
        
        Issue issue = issueService.getIssueWithoutCommentByKeyId(getCurrentSpace(), issueKey);
        User loginUser = getUserSession().getUser();

        if (issue == null)
            throw new XmlRpcRuntimeException(getText("err.xmlrpc.issueNotFound"));

        // コメント登録権限チェック
        if (!authorizationService.canCreateComment(loginUser, issue.getId())) {
            log.warn("権限のないユーザがXML-RPCでコメント登録しようとしました [user.id=" + loginUser.getId() + "issueKey=" + issueKey + "]");
            // エラーメッセージは課題が存在しないエラーと同じにする
            throw new XmlRpcRuntimeException(getText("err.xmlrpc.issueNotFound"));
        }

        // 通知をする対象のユーザID
        Integer[] notifiedUserId = extractNotifiedUserId(commentMap);

        // 添付ファイル
        List<TemporaryAttachment> temporaryAttachments = extractTemporaryAttachment(commentMap, loginUser);

        Comment comment = new Comment();
        comment.setIssueId(issue.getId());
        comment.setContent(content);
        comment.setProjectId(issue.getProjectId());

        try {
            if (temporaryAttachments.isEmpty()) {
                commentService.insertAndSendCommentMail(getCurrentSpace(), comment, notifiedUserId);
            } else {
                for (TemporaryAttachment temporaryAttachment : temporaryAttachments) {
                    issue.getAttachments().add(temporaryAttachment.asAttachment());
                }
                issueService.updateIssueAndComment(getCurrentSpace(), issue, comment, notifiedUserId);
            }
        } catch (SQLRuntimeException e) {
            throw new XmlRpcRuntimeException(SQLExceptionMessage.get(e));
        } catch (StorageLimitException e) {
            throw new XmlRpcRuntimeException(getText("err.noEnoughStorage"));
        } catch (BacklogRuntimeException e) {
            String message = getText(e.getMessageKey(), e.getArgs());
            throw new XmlRpcRuntimeException(message);
        }

        for (TemporaryAttachment temporaryAttachment : temporaryAttachments) {
            temporaryAttachmentService.remove(temporaryAttachment);
        }

        Map<String, Object> map = new HashMap<String, Object>();
        comment2map(comment, map);
        return map;
    }

    @Override
    public Map<String, Object> updateComment(Map<String, Object> commentMap) {
        if (commentMap == null)
            throw new XmlRpcRuntimeException(getText("err.xmlrpc.required.commentMap"));

        // コメントID
        String commentIdStr = getEntryToString(commentMap, "id");
        if (commentIdStr == null || StringUtils.isBlank(commentIdStr))
            throw new XmlRpcRuntimeException(getText("err.xmlrpc.required.commentId"));

        Integer commentId = XmlRpcUtil.string2integer(commentIdStr);
        if (commentId == null)
            throw new XmlRpcRuntimeException(getText("err.xmlrpc.invalid.commentId"));
        
        // コメント内容
        String content = getEntryToString(commentMap, "content");
        if (content == null || StringUtils.isBlank(content))
            throw new XmlRpcRuntimeException(getText("err.xmlrpc.required.content"));
        
        // 既存のコメント取得
        Comment comment = commentService.getComment(commentId);
        if (comment == null || StringUtils.isBlank(content))
            throw new XmlRpcRuntimeException(getText("err.xmlrpc.commentNotFound"));
        
        Issue issue = issueService.getIssueWithoutCommentAndComposite(comment.getIssueId());
        User loginUser = getUserSession().getUser();
        
        if (issue == null)
            throw new XmlRpcRuntimeException(getText("err.xmlrpc.commentNotFound"));
        
        // コメント投稿と同じの権限
        if (!authorizationService.canCreateComment(loginUser, issue.getId())) {
            log.warn("権限のないユーザがXML-RPCでコメント更新しようとしました [user.id=" + loginUser.getId() + "commentId=" + commentId + "]");
            // エラーメッセージはコメントが存在しないエラーと同じにする
            throw new XmlRpcRuntimeException(getText("err.xmlrpc.commentNotFound"));
        }
        
        comment.setContent(content);
        try {
            commentService.update(getCurrentSpace(), comment);
        } catch (SQLRuntimeException e) {
            throw new XmlRpcRuntimeException(SQLExceptionMessage.get(e));
        }
        
        // XML-RPCレスポンス用にコメントをMapへ変換して返す
        Map<String, Object> map = new HashMap<String, Object>();
        comment2map(comment, map);
        return map;
    }

    @Override
    public Map<String, Object> addCommentNotify(Map<String, Object> paramMap) {
        if (paramMap == null)
            throw new XmlRpcRuntimeException(getText("err.xmlrpc.required.paramMap"));

        // コメントID
        Integer commentId = XmlRpcUtil.string2integer(getEntryToString(paramMap, "commentId"));
        if (commentId == null) {
            throw new XmlRpcRuntimeException(getText("err.xmlrpc.required.commentId"));
        }

        Comment comment = commentService.getComment(commentId);
        if (comment == null) {
            throw new XmlRpcRuntimeException(getText("err.xmlrpc.commentNotFound"));
        }

        Issue issue = issueService.getIssueWithoutCommentAndComposite(comment.getIssueId());
        User loginUser = getUserSession().getUser();

        if (issue == null) {
            throw new XmlRpcRuntimeException(getText("err.xmlrpc.commentNotFound"));
        }

        // コメント編集権限チェック
        if (!authorizationService.canEditComment(loginUser, comment.getId())) {
            log.warn("権限のないユーザがXML-RPCでコメント更新しようとしました [user.id=" + loginUser.getId() + "commentId=" + commentId + "]");
            // エラーメッセージはコメントが存在しないエラーと同じにする
            throw new XmlRpcRuntimeException(getText("err.xmlrpc.commentNotFound"));
        }

        // 通知をする対象のユーザID
        Integer[] notifiedUserId = extractNotifiedUserId(paramMap);

        List<User> projectUsers = userService.getUsersByProjectIds(loginUser.getSpaceId(), Arrays.asList(comment.getProjectId()));
        HashSet<Integer> projectUserIdSet = new HashSet<Integer>();
        for (User projectUser : projectUsers) {
            projectUserIdSet.add(projectUser.getId());
        }

        List<NotifyResource> notified = notifyResourceService.findByComment(comment);
        Set<Integer> alreadyNotifiedUserIdSet = new HashSet<Integer>();

        for (NotifyResource notifyResource : notified) {
            alreadyNotifiedUserIdSet.add(notifyResource.getProjectActivityNotify().getUserId());
        }

        for (Integer userId : notifiedUserId) {
            if (!projectUserIdSet.contains(userId) || alreadyNotifiedUserIdSet.contains(userId)
                    || userId.equals(comment.getCreatedUserId())) {
                throw new XmlRpcRuntimeException(getText("err.xmlrpc.invalid.notifiedUserId"));
            }
        }

        commentService.addNotify(comment, notifiedUserId);

        // XML-RPCレスポンス用にコメントをMapへ変換して返す
        Map<String, Object> map = new HashMap<String, Object>();
        comment2map(comment, map);
        return map;
    }

    @Override
    public Map<String, Object> uploadAttachment(Map<String, Object> attachmentMap) {
        if (attachmentMap == null)
            throw new XmlRpcRuntimeException(getText("err.xmlrpc.required.commentMap"));

        String name = getEntryToString(attachmentMap, "name");
        if (StringUtils.isBlank(name))
            throw new XmlRpcRuntimeException(getText("err.xmlrpc.required.name"));

        if (name.length() > 100)
            throw new XmlRpcRuntimeException(getText("err.multiupload.stringlength.fileName", Integer.valueOf(100)));

        byte[] bits = getEntryToByteArray(attachmentMap, "bits");
        if (bits == null || bits.length == 0)
            throw new XmlRpcRuntimeException(getText("err.multiupload.zerofile"));

        TemporaryAttachment temporaryAttachment = new TemporaryAttachment();
        temporaryAttachment.setName(name);
        temporaryAttachment.setSize(bits.length);
        temporaryAttachment.setContent(bits);

        temporaryAttachment = temporaryAttachmentService.store(temporaryAttachment);
        HashMap<String, Object> result = new HashMap<String, Object>();
        result.put("id", temporaryAttachment.getId());
        result.put("name", temporaryAttachment.getName());
        result.put("size", temporaryAttachment.getSize());
        return result;
    }

    @Override
    public Map<String, Object> deleteAttachment(Map<String, Object> attachmentMap) {
        if (attachmentMap == null)
            throw new XmlRpcRuntimeException(getText("err.xmlrpc.required.commentMap"));

        Integer id = XmlRpcUtil.string2integer(getEntryToString(attachmentMap, "id"));
        if (id == null) {
            throw new XmlRpcRuntimeException(getText("err.xmlrpc.required.temporaryAttachment.id"));
        }

        TemporaryAttachment temporaryAttachment = temporaryAttachmentService.findWithoutContent(id);
        if (temporaryAttachment == null)
            throw new XmlRpcRuntimeException(getText("err.xmlrpc.temporaryAttachmentNotFound"));

        temporaryAttachmentService.remove(temporaryAttachment);
        HashMap<String, Object> result = new HashMap<String, Object>();
        result.put("id", temporaryAttachment.getId());
        result.put("name", temporaryAttachment.getName());
        result.put("size", temporaryAttachment.getSize());
        return result;
    }

    @Override
    public Object[] getCustomFields(Integer projectId) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("projectId", projectId);
        return getCustomFields(params);
    }
}
