/*
 * Manages a project's wiki pages. It reads pages together with their tags, attachments and shared
 * files, and it creates, updates and deletes pages while keeping tags, history, project activity,
 * optional mail and job rows in step. Create and update first write the page row, then rebuild its
 * tag links through updateTags, then add a history version and an activity entry, send mail if
 * asked, and record a job row. Deleting the page named "Home" at once inserts a replacement Home,
 * whose text comes from a bundled default file chosen by text formatting rule and language. Tag
 * cloud DTOs get a display rate from a log scale of how many pages use each tag. Collaborators are
 * set through setters, while spaceDao and log come from the base class.
 */
package jp.co.cyrera.backlog.service.impl;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import jp.co.cyrera.backlog.dao.JobPageUpdatedDao;
import jp.co.cyrera.backlog.dao.PageAttachmentDao;
import jp.co.cyrera.backlog.dao.PageDao;
import jp.co.cyrera.backlog.dao.PageNameDtoDao;
import jp.co.cyrera.backlog.dao.PageTagDao;
import jp.co.cyrera.backlog.dao.PageTagLinkDao;
import jp.co.cyrera.backlog.dao.ProjectDao;
import jp.co.cyrera.backlog.dao.SharedFileDao;
import jp.co.cyrera.backlog.dto.FindWikiCondition;
import jp.co.cyrera.backlog.dto.PageTagDto;
import jp.co.cyrera.backlog.entity.JobPageUpdated;
import jp.co.cyrera.backlog.entity.Page;
import jp.co.cyrera.backlog.entity.PageAttachment;
import jp.co.cyrera.backlog.entity.PageHistory;
import jp.co.cyrera.backlog.entity.PageTag;
import jp.co.cyrera.backlog.entity.PageTagLink;
import jp.co.cyrera.backlog.entity.Project;
import jp.co.cyrera.backlog.entity.Space;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.multilang.LocaleContext;
import jp.co.cyrera.backlog.service.PageAttachmentService;
import jp.co.cyrera.backlog.service.PageHistoryService;
import jp.co.cyrera.backlog.service.PageService;
import jp.co.cyrera.backlog.service.ProjectActivityService;
import jp.co.cyrera.backlog.service.SendMailService;
import jp.co.cyrera.backlog.service.SpaceService;
import jp.co.cyrera.backlog.service.UserService;
import jp.co.cyrera.backlog.service.WikiService;
import jp.co.cyrera.backlog.service.wiki.TextRenderingEngine;
import jp.co.cyrera.backlog.util.LocaleUtil;

import org.seasar.framework.util.ResourceUtil;

/**
 * @see jp.co.cyrera.backlog.service.PageService
 */
public class PageServiceImpl extends BaseService implements PageService {

    /**
     * Upper end of the tag rate scale and also the tag count below which the scale is shrunk. The
     * least-used tag always gets this rate, because log(0 + 1) is 0; more heavily used tags get
     * smaller numbers.
     */
    public static final int DEFAULT_TAG_MAX_RATE = 5;

    /**
     * Reads and writes page rows; also supplies the ids used for tag links and job rows.
     */
    private PageDao pageDao_;
    /**
     * Holds each project's tags, which are matched by name when a page is saved.
     */
    private PageTagDao pageTagDao_;
    /**
     * Join rows between pages and tags, each carrying the tag's display order on that page.
     */
    private PageTagLinkDao pageTagLinkDao_;

    private PageAttachmentDao attachmentDao;
    private PageNameDtoDao pageNameDtoDao;
    private SharedFileDao sharedFileDao;
    private ProjectDao projectDao;
    /**
     * Gets a job row for every page create, update and delete in this class, including the
     * replacement Home page.
     */
    private JobPageUpdatedDao jobPageDeletedDao;
    private SendMailService sendMailService;
    private ProjectActivityService projectActivityService;
    private PageHistoryService pageHistoryService;
    private PageAttachmentService pageAttachmentService;
    private SpaceService spaceService;
    private UserService userService;
    private WikiService wikiService;

    /**
     * @param pageDao
     *          セットする pageDao
     */
    public void setPageDao(PageDao pageDao) {
        pageDao_ = pageDao;
    }

    /**
     * @param pageTagDao
     *          セットする pageTagDao
     */
    public void setPageTagDao(PageTagDao pageTagDao) {
        pageTagDao_ = pageTagDao;
    }

    /**
     * @param pageTagLinkDao
     *          セットする pageTagLinkDao
     */
    public void setPageTagLinkDao(PageTagLinkDao pageTagLinkDao) {
        pageTagLinkDao_ = pageTagLinkDao;
    }

    public void setAttachmentDao(PageAttachmentDao attachmentDao) { this.attachmentDao = attachmentDao; }

    public void setPageNameDtoDao(PageNameDtoDao pageNameDtoDao) { this.pageNameDtoDao = pageNameDtoDao; }

    public void setSharedFileDao(SharedFileDao sharedFileDao) { this.sharedFileDao = sharedFileDao; }

    public void setProjectDao(ProjectDao projectDao) { this.projectDao = projectDao; }

    public void setJobPageDeletedDao(JobPageUpdatedDao jobPageDeletedDao) { this.jobPageDeletedDao = jobPageDeletedDao; }

    public void setSendMailService(SendMailService sendMailService) { this.sendMailService = sendMailService; }

    public void setProjectActivityService(ProjectActivityService projectActivityService) { this.projectActivityService = projectActivityService; }

    public void setPageHistoryService(PageHistoryService pageHistoryService) { this.pageHistoryService = pageHistoryService; }

    public void setPageAttachmentService(PageAttachmentService pageAttachmentService) { this.pageAttachmentService = pageAttachmentService; }

    public void setSpaceService(SpaceService spaceService) { this.spaceService = spaceService; }

    public void setUserService(UserService userService) { this.userService = userService; }

    public void setWikiService(WikiService wikiService) { this.wikiService = wikiService; }

    /**
     * @see jp.co.cyrera.backlog.service.PageService#getPage(java.lang.Integer)
     */
    @Override
    public Page getPage(Integer id) {
        // A null id returns null without touching the database.
        if (id == null) {
            return null;
        }

        Page page = pageDao_.getPage(id);
        // A missing page comes back as null, and no tag or attachment queries are run.
        if (page != null) {
            setupPageTags(page);
            fillAttachmentAndSharedFile(page);
        }

        return page;
    }

    /**
     * @see jp.co.cyrera.backlog.service.PageService#getPageByName(jp.co.cyrera.backlog.entity.Project, java.lang.String)
     */
    @Override
    public Page getPageByName(Project project, String name) {
        if (project == null || name == null) {
            return null;
        }

        // The project's space is looked up first so that its id can be passed along with the
        // project id and page name.
        Page page = pageDao_.getPageByName(spaceDao.getSpace(project.getSpaceId()).getId(), project.getId(), name);
        // Both helpers ignore a null page, so an unknown name simply yields null.
        setupPageTags(page);
        fillAttachmentAndSharedFile(page);

        return page;
    }

    /**
     * 複数ページにタグ情報を追加します。
     *
     * @param pages Wikiページ情報の一覧
     */
    private void setupPageTags(List<Page> pages) {
        // Runs one tag query per page.
        for (Page page : pages) {
            setupPageTags(page);
        }
    }

    /**
     * ページにタグ情報を追加します。
     *
     * @param page Wiki1ページの情報エンティティ
     */
    private void setupPageTags(Page page) {
        if (page != null) {
            page.setPageTags(pageTagDao_.findByPageId(page.getId()));
        }
    }

    /**
     * @see jp.co.cyrera.backlog.service.PageService#createPage(jp.co.cyrera.backlog.entity.Page, boolean)
     */
    @Override
    public void createPage(Page page, boolean mailNotify) {
        // Runs before the tag links and the job row are written, since both use page.getId().
        pageDao_.insert(page);

        // Tags come from page.getPageTags() as the caller filled them in, not from the database.
        updateTags(page);

        pageHistoryService.addLatestVersion(page);
        projectActivityService.addWikiCreatedActivity(page);
        if (mailNotify) {
            sendMailService.sendCreatePageMail(page);
        }

        // Recorded last, after history and activity, using the new page id.
        jobPageDeletedDao.insertWithPageIdAndType(JobPageUpdated.createJobCreated(page.getId()));
    }

    /**
     * 画面から入力されたタグをページにセットします。
     *
     * @param page ページ情報エンティティ
     */
    private void updateTags(Page page) {
        // 現在のタグデータを削除して付け直す
        deletePageTags(page);
        // Display order starts at 0 and follows the order of the submitted tag list.
        int displayOrder = 0;
        for (PageTag tag : page.getPageTags()) {
            updateTag(page, tag, displayOrder++);
        }

        // Runs after relinking, so a tag removed from this page is deleted only when no other page
        // in the project still links to it.
        removeNotUseTags(page.getProjectId());
    }

    /**
     * ページに紐付いたタグ情報を削除します。
     *
     * @param page ページ情報エンティティ
     */
    private void deletePageTags(Page page) {
        pageTagLinkDao_.deleteByPageId(page.getId());
    }

    /**
     * ページのタグ情報に追加を行います。
     *
     * @param page ページ情報エンティティ
     * @param source タグ情報の1レコード
     * @param displayOrder この順でタグは表示
     */
    private void updateTag(Page page, PageTag source, int displayOrder) {
        // Tags are unique by name within a project, so an existing tag is reused rather than
        // inserted again.
        PageTag tag = pageTagDao_.findByName(page.getProjectId(), source.getName());
        if (tag == null) {
            // The submitted tag object is inserted as is and then supplies the tag id used for the
            // link.
            pageTagDao_.insert(source);
            tag = source;
        }
        // A tag repeated in the submitted list gets only one link. For example, [a, b, a] links a
        // at order 0 and b at order 1, skips the second a, and still advances the counter.
        PageTagLink link = pageTagLinkDao_.findByPageIdPageTagId(page.getId(), tag.getId());
        if (link == null) {
            link = new PageTagLink();
            link.setPageId(page.getId());
            link.setPageTagId(tag.getId());
            link.setDisplayOrder(displayOrder);
            pageTagLinkDao_.insert(link);
        }
    }

    /**
     * @see jp.co.cyrera.backlog.service.PageService#updatePage(jp.co.cyrera.backlog.entity.Page, boolean)
     */
    @Override
    public void updatePage(Page page, boolean mailNotify) {
        // Read before the update, including tags and attachments, so that activity and mail can
        // compare the old state with the new one.
        Page oldPage = getPage(page.getId());

        pageDao_.update(page);
        updateTags(page);

        // The new history version is passed to the activity entry so the entry can refer to it.
        PageHistory pageHistory = pageHistoryService.addLatestVersion(page);
        projectActivityService.addWikiUpdatedActivity(page, oldPage, pageHistory);
        if (mailNotify) {
            sendMailService.sendUpdatePageMail(oldPage, page);
        }

        jobPageDeletedDao.insertWithPageIdAndType(JobPageUpdated.createJobUpdated(page.getId()));
    }

    /**
     * @see jp.co.cyrera.backlog.service.PageService#deletePage(jp.co.cyrera.backlog.entity.Page, boolean)
     */
    @Override
    public void deletePage(Page page, boolean mailNotify) {
        // Attachments are removed through the attachment service, with the page's space, before
        // the page row is deleted.
        Space space = spaceDao.getSpace(page.getSpaceId());
        List<PageAttachment> attachments = attachmentDao.getAttachmentByPageId(page.getId());
        for (PageAttachment attach : attachments) {
            pageAttachmentService.delete(space, attach);
        }

        page.parseTags();
        pageDao_.delete(page);
        // Tags used only by the deleted page disappear here.
        removeNotUseTags(page.getProjectId());

        jobPageDeletedDao.insertWithPageIdAndType(JobPageUpdated.createJobDeleted(page.getId()));

        // A deleted Home is replaced at once. The project gets an "updated" activity for the new
        // Home against the deleted page instead of a "deleted" activity, plus a created job for
        // the new page id.
        if ("Home".equals(page.getName())) {
            Project project = projectDao.getProject(page.getProjectId());
            Page newHome = createHomePage(project);
            PageHistory pageHistory = pageHistoryService.addLatestVersion(newHome);

            projectActivityService.addWikiUpdatedActivity(newHome, page, pageHistory);
            jobPageDeletedDao.insertWithPageIdAndType(JobPageUpdated.createJobCreated(newHome.getId()));
        }
        else {
            projectActivityService.addWikiDeletedActivity(page);
        }
    }

    /**
     * 未使用のタグを削除します。
     *
     * @param projectId プロジェクトID
     */
    private final void removeNotUseTags(Integer projectId) {
        // The number of deleted tags is used only for the debug log.
        int deletedCount = pageTagDao_.deleteNotUsed(projectId);
        if (log.isDebugEnabled()) {
            log.debug("プロジェクト(" + projectId + ")の未使用のタグを削除しました [" + deletedCount + "件]");
        }
    }

    /**
     * デフォルトトップページを作成し、DBに登録する。
     *
     * @param project プロジェクト
     * @return {@link Page} 作成されたデフォルトトップページ
     */
    @Override
    public Page createHomePage(Project project) {
        // The new Home has its space, project, name and content set here, and nothing else.
        Page page = new Page();
        page.setSpaceId(project.getSpaceId());
        page.setProjectId(project.getId());
        page.setName("Home");

        try {
            String path = getDefaultTextFilePath(project);
            final String text;
            // Reads the file as UTF-8 and joins its lines with the platform line separator, so the
            // text has no trailing separator. The try block closes the file stream.
            try (Stream<String> lines = Files.lines(Paths.get(path), Charset.forName("UTF-8"))) {
                text = lines.collect(Collectors.joining(System.getProperty("line.separator")));
            }
            page.setContent(text);

            // Inserted only after the text has loaded, so a read failure leaves no Home row
            // behind.
            pageDao_.insert(page);
        }
        catch (IOException e) {
            // The IOException is rethrown unchecked, which lets deletePage's Home replacement fail
            // without a checked exception.
            throw new RuntimeException(e);
        }

        return page;
    }

    /**
     * デフォルトトップページの記法と言語に応じたデフォルトテキストファイルのパスを取得する。
     *
     * @param project プロジェクト
     * @return {@link String} デフォルトテキストファイルのパス
     */
    private String getDefaultTextFilePath(Project project) {
        Space space = spaceService.getSpace(project.getSpaceId());
        User user = userService.getUser(project.getCreatedUserId());

        // The locale is derived from the project's space and from the user who created the
        // project.
        LocaleContext localeContext = LocaleUtil.createLocaleContext(space, user, true);
        TextRenderingEngine engine = wikiService.getTextRenderingEngine(project);
        Properties languages = ResourceUtil.getProperties("languages.properties");

        // The creator's language key is used only if it equals language.1 in languages.properties;
        // any other key falls back to language.2.
        final String defaultTextLanguage = localeContext.getLangKey().equals(languages.getProperty("language.1"))
                ? localeContext.getLangKey() : languages.getProperty("language.2");

        // Resolves default_<formatting rule>_<language>.txt on the classpath and turns the URL
        // into a path. getResource returns null when no such file exists, so a missing combination
        // throws a NullPointerException here.
        return getClass().getClassLoader().getResource(
                "jp/co/cyrera/backlog/service/wiki/default_" + engine.getTextFormattingRule() + "_" + defaultTextLanguage + ".txt").getPath();
    }

    /**
     * @see jp.co.cyrera.backlog.service.PageService#getAllProjectPages(jp.co.cyrera.backlog.entity.Project)
     */
    @Override
    public List<Page> getAllProjectPages(Project project) {
        if (project == null) {
            // A null project gets an immutable empty list.
            return Collections.emptyList();
        }
        List<Page> pages = pageDao_.findByProjectId(project.getId());
        setupPageTags(pages);
        return pages;
    }

    /**
     * @see jp.co.cyrera.backlog.service.PageService#getAllProjectTags(jp.co.cyrera.backlog.entity.Project)
     */
    @Override
    public List<PageTag> getAllProjectTags(Project project) {
        if (project == null) {
            return Collections.emptyList();
        }
        return pageTagDao_.findByProjectId(project.getId());
    }

    /**
     * @see jp.co.cyrera.backlog.service.PageService#getAllProjectTagDtos(jp.co.cyrera.backlog.entity.Project)
     */
    @Override
    public List<PageTagDto> getAllProjectTagDtos(Project project) {
        List<PageTag> pageTags = getAllProjectTags(project);
        // With no tags, the min and max tracking below never runs.
        if(pageTags.size() == 0) return Collections.emptyList();
        List<PageTagDto> dtos = new ArrayList<PageTagDto>(pageTags.size());
        int max = 0;
        int min = Integer.MAX_VALUE;
        for(PageTag tag : pageTags) {
            PageTagDto dto = new PageTagDto(tag);
            // One count query runs per tag; the count is the number of pages linked to that tag.
            int count = pageTagLinkDao_.countByPageTagId(dto.getId());
            dto.setPageNum(count);
            dtos.add(dto);
            if(count > max) {
                max = count;
            }
            if(count < min) {
                min = count;
            }
        }

        float factor;
        // When all counts are equal, min is lowered by 5 so the log below is not always 0. For
        // example, with two tags each used 3 times: log(3 + 2 + 1) = 1.79, the factor becomes 1 ×
        // 2/5 = 0.4, 0.716 truncates to 0, and both tags get rate 5.
        if (max == min) {
            min -= DEFAULT_TAG_MAX_RATE;
            factor = 1f;
        } else {
            // For example, counts 1, 1, 2, 4 and 8 give diff 7 and factor 4 / ln 8 ≈ 1.92.
            int diff = (max - min);
            // 使用数の対数を 0〜4 の範囲に収める係数
            factor = 4f / (float)Math.log(diff + 1);
        }

        // With fewer than five tags the factor shrinks in proportion, so small sets spread over
        // fewer rates.
        if(dtos.size() < DEFAULT_TAG_MAX_RATE) {
            factor *= dtos.size() / (float)DEFAULT_TAG_MAX_RATE;
        }

        for(PageTagDto dto : dtos) {
            // Continuing the example, count 1 gives 5 − 0 = 5, count 2 gives 5 − int(0.69 × 1.92)
            // = 4, and count 4 gives 5 − int(1.39 × 1.92) = 3.
            dto.setRate(DEFAULT_TAG_MAX_RATE - ((int) ((float) Math.log(dto.getPageNum() - min + 1) * factor)));
        }

        return dtos;
    }

    /**
     * @see jp.co.cyrera.backlog.service.PageService#findByCondition(jp.co.cyrera.backlog.entity.Project, jp.co.cyrera.backlog.dto.FindWikiCondition)
     */
    @Override
    public List<Page> findByCondition(Project project, FindWikiCondition c) {
        if (project == null) {
            return Collections.emptyList();
        }
        // Overwrites the project id on the caller's condition object.
        c.setProjectId(project.getId());
        List<Page> pages = pageDao_.findByCondition(c);
        setupPageTags(pages);

        return pages;

    }

    /**
     * @see jp.co.cyrera.backlog.service.PageService#findByLastUpdated(jp.co.cyrera.backlog.entity.Project, int)
     */
    @Override
    public List<Page> findByLastUpdated(Project project, int latestUpdatedNum) {
        FindWikiCondition condition = new FindWikiCondition();
        // Asks for one more row than requested; after removeDefaultHomePage drops an untouched
        // Home, at most latestUpdatedNum + 1 pages are returned.
        condition.setLimit(latestUpdatedNum + 1); // クライアントに渡すときはNum+1件DBから取る。
        condition.setOffset(0);
        condition.setSort("DATE");

        List<Page> pages = findByCondition(project, condition);

        removeDefaultHomePage(pages);

        return pages;
    }

    /**
     * 最近更新したWiki一覧から、未編集のデフォルトのHomeを除外する
     *
     * @param pages Wiki一覧
     */
    private void removeDefaultHomePage(List<Page> pages) {
        Page home = null;
        // Only the first page named "Home" is examined.
        for (Page p : pages) {
            if (p.getName().equals("Home")) {
                home = p;
                break;
            }
        }

        if (home != null) {
            // Home updateがnullか、作成日時と更新日時が同じ場合はリストから除外
            if (home.getUpdated() == null || home.getCreated().getTime() == home.getUpdated().getTime()) {
                pages.remove(home);
            }
        }
    }

    /**
     * @see jp.co.cyrera.backlog.service.PageService#findPageNamesByProjectId(int)
     */
    @Override
    public List<String> findPageNamesByProjectId(int projectId) {
        // Names are returned in the order the DAO returns them.
        return pageNameDtoDao.findByProjectId(projectId)
                             .stream()
                             .map(page -> page.getName())
                             .collect(Collectors.toList());
    }

    /**
     * IDを含むリストから、存在しているページのリストを取得します。
     * ID存在チェックにはページヒストリは見ません。常に最新の情報のみが有効なものとして処理されます。
     */
    @Override
    public List<Integer> getExistPageIds(List<Integer> ids) {
        if (ids.isEmpty()) {
            return Collections.emptyList();
        }
        List<Integer> pageIds = new ArrayList<Integer>();
        for (Integer id : ids) {
            // Each id costs a full getPage, including tag, attachment and shared file queries.
            // Null or unknown ids are skipped, and duplicate ids stay duplicated.
            Page page = getPage(id);
            if (page != null) {
                pageIds.add(page.getId());
            }
        }
        return pageIds;
    }

    /**
     * ページの添付ファイル情報と共有ファイル情報をセットします。
     *
     * @param page ページ情報エンティティ
     */
    private final void fillAttachmentAndSharedFile(Page page) {
        // Uses two queries per page, one for attachments and one for shared files.
        if (page != null) {
            page.setAttachments(attachmentDao.getAttachmentByPageId(page.getId()));
            page.setSharedFiles(sharedFileDao.findByPageId(page.getId()));
        }
    }
}
