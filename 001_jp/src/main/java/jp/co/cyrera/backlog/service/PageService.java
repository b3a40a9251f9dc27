/*
 * Declares wiki Page operations for a Project: fetching by id or name, creating, updating and
 * deleting with a sendMail flag, creating a home page, listing pages and tags, searching, and
 * filtering page ids down to existing ones.
 */
package jp.co.cyrera.backlog.service;

import java.util.List;

import jp.co.cyrera.backlog.dto.FindWikiCondition;
import jp.co.cyrera.backlog.dto.PageTagDto;
import jp.co.cyrera.backlog.entity.Page;
import jp.co.cyrera.backlog.entity.PageTag;
import jp.co.cyrera.backlog.entity.Project;

public interface PageService {

    /**
     * Interface fields are implicitly public, static and final, so this is a constant even though
     * final is not written.
     */
    public static String DEFAULT_PAGE_NAME = "Home";

    public Page getPage(Integer pageId);

    public Page getPageByName(Project project, String name);

    public void createPage(Page page, boolean sendMail);

    public void updatePage(Page page, boolean sendMail);

    public void deletePage(Page page, boolean sendMail);

    public Page createHomePage(Project project);

    public List<Page> getAllProjectPages(Project project);

    public List<PageTag> getAllProjectTags(Project project);

    public List<PageTagDto> getAllProjectTagDtos(Project project);

    public List<Page> findByCondition(Project project, FindWikiCondition condition);

    public List<Page> findByLastUpdated(Project project, int limit);

    /**
     * Takes a primitive int rather than a Project, so passing a null Integer throws
     * NullPointerException on unboxing.
     */
    public List<String> findPageNamesByProjectId(int projectId);

    /**
     * IDが合致するPageIDのみを返します。
     *
     * @param pageIds 確認するpageIdのリスト
     * @return 存在するpageIdのリスト
     */
    public List<Integer> getExistPageIds(List<Integer> pageIds);

}
