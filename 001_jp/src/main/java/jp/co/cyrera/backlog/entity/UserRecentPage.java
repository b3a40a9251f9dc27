/*
 * Carries one user_recent_page row linking a user to a page and its project, with slots for the
 * loaded Project and Page objects. Ids and loaded objects are set independently, so a changed
 * pageId leaves an older page object in place until it is set too.
 */
package jp.co.cyrera.backlog.entity;

/**
 * Entity for the user_recent_page table.
 */
public class UserRecentPage extends Entity implements Identity {

	private static final long serialVersionUID = 1L;

	public static final String TABLE = "user_recent_page";

	/**
	 * Relation 0 joins PROJECT_ID of this table to ID of the project, and relation 1 joins PAGE_ID
	 * to ID of the page.
	 */
	public static final int project_RELNO = 0;
	public static final String project_RELKEYS = "PROJECT_ID:ID";
	public static final int page_RELNO = 1;
	public static final String page_RELKEYS = "PAGE_ID:ID";

	private Integer id;
	private Integer userId;
	private Integer projectId;
	private Integer pageId;
	private Project project;
	private Page page;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public Integer getUserId() {
		return userId;
	}

	public void setUserId(Integer userId) {
		this.userId = userId;
	}

	public Integer getProjectId() {
		return projectId;
	}

	public void setProjectId(Integer projectId) {
		this.projectId = projectId;
	}

	public Integer getPageId() {
		return pageId;
	}

	public void setPageId(Integer pageId) {
		this.pageId = pageId;
	}

	public Project getProject() {
		return project;
	}

	public void setProject(Project project) {
		this.project = project;
	}

	public Page getPage() {
		return page;
	}

	public void setPage(Page page) {
		this.page = page;
	}

}
