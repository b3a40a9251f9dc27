package jp.co.cyrera.backlog.webwork.file;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import jp.co.cyrera.backlog.dto.subversion.RepositoryPath;
import jp.co.cyrera.backlog.service.SharedFileService;
import jp.co.cyrera.backlog.util.DateFormatUtil;
import jp.co.cyrera.backlog.util.PathUtil;
import jp.co.cyrera.backlog.webwork.BaseAction;
import jp.co.cyrera.backlog.webwork.ProjectAware;
import jp.co.cyrera.backlog.webwork.dispatcher.UrlEncoder;

import org.apache.commons.lang.StringUtils;
import org.apache.velocity.tools.generic.DateTool;

/**
 * Base for the shared-file actions. It provides path helpers for views, preview URLs and date
 * formatting, and subclasses supply the current directory through getDir.
 */
public abstract class AbstractViewSharedFile extends BaseAction implements ProjectAware
{
	private static final long serialVersionUID = -4598463834974547200L;
	/**
	 * @param sharedFileService
	 *            セットする sharedFileService
	 */
	public final void setSharedFileService(
			SharedFileService sharedFileService) {
		this.sharedFileService = sharedFileService;
	}

	protected SharedFileService sharedFileService;

	public String getDir()
	{
		// Subclasses override this. With null, getDirs and getParentDirs return an empty list.
		return null;
	}

	/**
	 * <b>[/test/1/2/3]</b> の場合<br />
	 * 
	 * <ul>
	 * <li>[test]</li>
	 * <li>[test, test/1]</li>
	 * <li>[test, test/1, test/1/2]</li>
	 * <li>[test, test/1, test/1/2, test/1/2/3]</li>
	 * </ul>
	 * の形でRepositoryPathを生成します
	 * 
	 * @param dir
	 * @return
	 */
	public List<RepositoryPath> getDirs(String dir)
	{
		if (dir == null || dir.equals(""))
		{
			return Collections.emptyList();
		}
		String[] splited = PathUtil.splitPath(PathUtil.removeFirstSlash(dir));

		RepositoryPath[] pathes = new RepositoryPath[splited.length];
		StringBuilder sb = new StringBuilder();
		// Each entry pairs one segment with the path joined so far. For example, segments [test,
		// 1, 2] give (test, test), (1, test/1) and (2, test/1/2).
		for (int i = 0; i < pathes.length; i++)
		{
			if (i > 0)
			{
				sb.append("/");
			}
			sb.append(splited[i]);
			pathes[i] = new RepositoryPath(splited[i], sb.toString());
		}

		return Arrays.asList(pathes);
	}

	/**
	 * <b>[/test/1/2/3]</b> の場合<br />
	 * 
	 * <ul>
	 * <li>[test]</li>
	 * <li>[test, test/1]</li>
	 * <li>[test, test/1, test/1/2]</li>
	 * <li>[test, test/1, test/1/2, test/1/2/3]</li>
	 * </ul>
	 * の形でRepositoryPathを生成します
	 * 
	 * @return
	 */
	public List<RepositoryPath> getDirs()
	{
		return getDirs(getDir());
	}

	/**
	 * 親ディレクトリのリストを取得します。<br />
	 * <br />
	 * たとえば、<b>[/test/1/2]</b> の場合<br />
	 * <ul>
	 * <li>[test]</li>
	 * <li>[test, test/1]</li>
	 * </ul>
	 * の形でRepositoryPathを生成します
	 * 
	 * @return
	 */
	public List<RepositoryPath> getParentDirs()
	{
		return getParentDirs(getDir());
	}

	/**
	 * 親ディレクトリのリストを取得します。<br />
	 * 
	 * <ul>
	 * <li>[test]</li>
	 * <li>[test, test/1]</li>
	 * <li>[test, test/1, test/1/2]</li>
	 * </ul>
	 * の形でRepositoryPathを生成します
	 * 
	 * @param dir
	 * @return
	 */
	public List<RepositoryPath> getParentDirs(String dir)
	{
		List<RepositoryPath> paths = getDirs(dir);
		// A single-level directory comes back unchanged, so its own entry counts as the parent.
		// Only deeper paths drop the last element.
		if (paths.size() <= 1)
		{
			return paths;
		}
		// The result is a view over the list from getDirs, not a copy.
		return paths.subList(0, paths.size() - 1);
	}

	/**
	 * 現在のディレクトリの親ディレクトリの値を返します。<br />
	 * たとえば、<b>[/test/1/2]</b> の場合 <b>[test/1]</b> を返します
	 * 
	 * @return
	 */
	public final String getParentDir()
	{
		// The trailing slash is removed first, so "test/1/2" and "test/1/2/" both give "test/1". A
		// top-level name with no slash gives "".
		String dir = PathUtil.removeTrailingSlash(getDir());
		if (StringUtils.isBlank(dir))
		{
			return "";
		}
		if (dir.indexOf("/") == -1)
		{
			return "";
		}
		return dir.substring(0, dir.lastIndexOf("/"));
	}

	public final String catDir(String parent, String path)
	{
		String separator = null;
		if (!StringUtils.isBlank(parent))
		{
			separator = "/";
		}
		// Null elements join as empty. A blank parent gives just path, while "docs" and "a.txt"
		// give "docs/a.txt".
		return StringUtils.join(new String[] { parent, separator, path });
	}

	protected final String getDirEncodedWithoutFirstSlash(String dir)
	{
		return PathUtil.removeFirstSlash(UrlEncoder.encodeBody(sharedFileService
				.normalizeDir(dir)));
	}

	/**
	 * 指定された日時を「日付だが分かるなら時分だけ」という、現時刻に対する差分で人間が読み取りやすい形式に変換します。
	 * 
	 * @param createdDate
	 *            作成日時など、処理対象となる日時
	 * @return 変換した文字列
	 */
	public String formatUpdated(Date createdDate)
	{
		// 初期化の意味も
		if (dateFormatUtil == null)
		{
			// Created on first use and kept for the life of this action instance.
			dateFormatUtil = new DateFormatUtil(new DateTool(), null);
		}
		return dateFormatUtil.formatHumanReadable(createdDate, getText("format.datetime.1"));
	}

	/**
	 * Get a preview URL.
	 * 
	 * @param path a path (e.g. MyProject/dir1/dir2)
	 * @return the preview URL
	 */
	public String getPreviewUrl(String path) {
		String spacePreviewUrl = spaceService.getSpacePreviewUrl(getCurrentSpace());
		StringBuilder buf = new StringBuilder();
		buf.append(spacePreviewUrl);
		// The separator is added only when the space URL lacks one. With key PRJ and path
		// "dir1/a.txt" the result is <space URL>/dav/PRJ/dir1/a.txt.
		if (!spacePreviewUrl.endsWith("/")) {
			buf.append("/");
		}
		buf.append("dav");
		buf.append("/" + getCurrentProject().getKey());
		// A path that already starts with "/" keeps its own slash. Only the path is encoded; the
		// project key is not.
		if (!path.startsWith("/")) {
			buf.append("/");
		}
		buf.append(UrlEncoder.encodeBody(path));
		return buf.toString();
	}

	/**
	 * Get a preview URL.
	 * 
	 * @param basePath a base path (e.g. http://example.com)
	 * @param path a path (e.g. MyProject/dir1/dir2)
	 * @return the preview URL
	 */
	public String getPreviewUrl(String basePath, String path) {
		StringBuilder buf = new StringBuilder();
		buf.append(basePath);
		// This slash is added unconditionally, so basePath is expected without a trailing slash.
		buf.append("/");
		buf.append("dav");
		buf.append("/" + getCurrentProject().getKey());
		if (!path.startsWith("/")) {
			buf.append("/");
		}
		buf.append(UrlEncoder.encodeBody(path));
		return buf.toString();
	}

	private DateFormatUtil dateFormatUtil;
}
