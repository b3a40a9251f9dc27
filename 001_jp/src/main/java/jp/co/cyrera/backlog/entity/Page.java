/*
 * Represents a wiki page with its project, users, attachments, tags and shared files, and prepares
 * its name for storage and URLs. parseTags moves leading bracketed tags out of the name into new
 * PageTag objects, and encode builds a URL-ready name that keeps '/' so the page hierarchy
 * survives.
 */
package jp.co.cyrera.backlog.entity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Entity for the page table.
 */
public class Page extends Entity implements Identity, Namable {

	private static final long serialVersionUID = 1L;

	public static final String TABLE = "page";

	/**
	 * Constant names start with the matching field name (project, createdUser, updatedUser),
	 * numbered 0 to 2.
	 */
	public static final int project_RELNO = 0;
	public static final String project_RELKEYS = "PROJECT_ID:ID";
	public static final int createdUser_RELNO = 1;
	public static final String createdUser_RELKEYS = "CREATED_USER_ID:ID";
	public static final int updatedUser_RELNO = 2;
	public static final String updatedUser_RELKEYS = "UPDATED_USER_ID:ID";

	private Integer id;
	private Integer spaceId;
	private Integer projectId;
	private String name;
	private String content;
	private Project project;
	private User createdUser;
	private User updatedUser;
	private List<PageAttachment> attachments;
	private List<PageTag> pageTags;
	private List<SharedFile> sharedFiles;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public Integer getSpaceId() {
		return spaceId;
	}

	public void setSpaceId(Integer spaceId) {
		this.spaceId = spaceId;
	}

	public Integer getProjectId() {
		return projectId;
	}

	public void setProjectId(Integer projectId) {
		this.projectId = projectId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public Project getProject() {
		return project;
	}

	public void setProject(Project project) {
		this.project = project;
	}

	public User getCreatedUser() {
		return createdUser;
	}

	public void setCreatedUser(User createdUser) {
		this.createdUser = createdUser;
	}

	public User getUpdatedUser() {
		return updatedUser;
	}

	public void setUpdatedUser(User updatedUser) {
		this.updatedUser = updatedUser;
	}

	public List<PageAttachment> getAttachments() {
		return attachments;
	}

	public void setAttachments(List<PageAttachment> attachments) {
		this.attachments = attachments;
	}

	public List<PageTag> getPageTags() {
		return pageTags;
	}

	public void setPageTags(List<PageTag> pageTags) {
		this.pageTags = pageTags;
	}

	public List<SharedFile> getSharedFiles() {
		return sharedFiles;
	}

	public void setSharedFiles(List<SharedFile> sharedFiles) {
		this.sharedFiles = sharedFiles;
	}

	/**
	 * 名前の先頭の "[タグ]" の並び
	 */
	private static final Pattern TAG_PATTERN = Pattern.compile("^\\s*\\[([^\\[\\]]+)\\]");

	/**
	 * 名前の先頭に "[タグ1][タグ2] 名前" の形で書かれたタグを pageTags に取り出し、名前からは取り除きます。
	 */
	public void parseTags() {
		// pageTags is rebuilt from scratch on each call, so tags set earlier are replaced; set
		// projectId first, because each new tag copies it.
		List<PageTag> tags = new ArrayList<PageTag>();
		// A null name is treated as empty, which leaves name as an empty string and pageTags as an
		// empty list.
		String rest = (name == null) ? "" : name;
		Matcher m = TAG_PATTERN.matcher(rest);
		// The pattern is anchored at the start, so only tags at the front are taken: ' [a][b] [a]
		// Title' yields tags a and b, skips the repeated a, and leaves the name 'Title'.
		while (m.find()) {
			String tagName = m.group(1).trim();
			boolean exists = false;
			for (PageTag tag : tags) {
				exists |= tag.getName().equals(tagName);
			}
			// A bracket holding only spaces trims to empty and is dropped, though it is still cut
			// from the name.
			if (tagName.length() > 0 && !exists) {
				PageTag tag = new PageTag();
				tag.setProjectId(projectId);
				tag.setName(tagName);
				tags.add(tag);
			}
			rest = rest.substring(m.end());
			// A fresh matcher on the shortened rest keeps '^' pointing at the new front of the
			// string.
			m = TAG_PATTERN.matcher(rest);
		}
		this.name = rest.trim();
		this.pageTags = tags;
	}

	/**
	 * URL に入れるための名前(階層の "/" はそのまま)です。
	 */
	public String getEncodeName() {
		return encode(name);
	}

	/**
	 * Wiki ページ名を UTF-8 で URL エンコードします。空白は %20、"/" はそのままです。
	 */
	public static String encode(String name) {
		if (name == null) {
			return null;
		}
		try {
			// URLEncoder writes a space as '+' and a real '+' as %2B, so replacing '+' only
			// touches spaces; '/' is then restored from %2F. Example: 'a b/c' becomes 'a+b%2Fc',
			// then 'a%20b/c'.
			return URLEncoder.encode(name, "UTF-8").replace("+", "%20").replace("%2F", "/");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

}
