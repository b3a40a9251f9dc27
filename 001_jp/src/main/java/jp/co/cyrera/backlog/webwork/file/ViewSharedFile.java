/*
 * Serves a project's shared file to the web view. execute() finds the project by key, checks read
 * permission, resolves the entry by path or by id and collects the issues that link to it. When a
 * text rendering engine matches the file name, it reads the whole file into memory, decodes it and
 * renders it to HTML. outputImage() instead streams an image entry straight into the HTTP response
 * and honours If-Modified-Since. Both methods store project and entry in fields that the getters
 * expose to the view, and they return result names such as "error.notfound", "error.notjoined",
 * SUCCESS or "none".
 */
package jp.co.cyrera.backlog.webwork.file;

import com.opensymphony.webwork.ServletActionContext;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.cyrera.backlog.entity.Issue;
import jp.co.cyrera.backlog.entity.Project;
import jp.co.cyrera.backlog.entity.SharedFile;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.service.IssueService;
import jp.co.cyrera.backlog.service.WikiService;
import jp.co.cyrera.backlog.service.webdav.FileNotFoundException;
import jp.co.cyrera.backlog.service.wiki.TextRenderingEngine;
import jp.co.cyrera.backlog.util.ImageUtil;
import jp.co.cyrera.backlog.webwork.annotations.RequestParam;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

/**
 * 共有ファイル表示Action。
 */
public class ViewSharedFile extends AbstractViewSharedFile {
	
	/** シリアルバージョン */
	private static final long serialVersionUID = 703698142617299856L;
	/** サムネイルの最大サイズ */
	public static final int MAX_THUMBNAIL_SIZE = 100;
	
	/** Issueサービス */
	private IssueService		issueService;
	/** Wikiサービス */
	private WikiService wikiService;
	
	/** プロジェクトキー */
	private String projectKey;
	/** 共有ファイルID */
	private Integer sharedFileId;
	/** 共有ファイルパス */
	private String path;

	/** プロジェクト */
	private Project			project;
	/** 共有ファイルエントリ */
	private SharedFile		entry;
	/** リンク元の課題 */
	private List<Issue>		linkedIssues;
	/** ファイル内容をレンダリングしたHTML */
	private String			html;
	
	public void setIssueService(IssueService issueService) {
		this.issueService = issueService;
	}
	
	public void setWikiService(WikiService wikiService) {
		this.wikiService = wikiService;
	}

	// ---------------------------------------------------------------- [field accessers]
	// getter/setter
	
	/** プロジェクトキーを取得します。 */
	public String getProjectKey() {
		return projectKey;
	}
	
	/** プロジェクトキーを設定します．*/
	@RequestParam
	public void setProjectKey(String projectKey) {
		this.projectKey = projectKey;
	}
	
	public Integer getSharedFileId() {
		return sharedFileId;
	}
	
	@RequestParam
	public void setSharedFileId(Integer sharedFileId) {
		this.sharedFileId = sharedFileId;
	}

	/** Pathを取得します。 */
	public String getPath() {
		return path;
	}
	
	/** Pathを設定します。*/
	@RequestParam
	public void setPath(String path) {
		this.path = path;
	}

	/**
	 * プロジェクトを取得します。
	 * @return プロジェクト
	 */
	@Override
	public Project getProject() {
		return project;
	}

	/**
	 * 共有ファイルエントリを取得します。
	 * @return 共有ファイルエントリ
	 */
	public SharedFile getEntry() {
		return entry;
	}
	
	/**
	 * リンク元の課題を取得します。
	 * @return リンク元の課題
	 */
	public List<Issue> getLinkedIssues() {
		return linkedIssues;
	}
	
	/**
	 * htmlを取得します。
	 * @return html
	 */
	public String getHtml() {
		return html;
	}
	
	/**
	 * htmlが存在するかを取得します。
	 * @return htmlが存在する場合はtrue/それ以外はfalse
	 */
	public boolean hasHtml() {
		return html != null;
	}
	
	/**
	 * Exposes the internal array of ByteArrayOutputStream without the copy that toByteArray()
	 * makes; the array is usually longer than the bytes written, so readers must bound it by
	 * size().
	 */
	private static class BufferAccessibleOutputStream extends ByteArrayOutputStream {

		public BufferAccessibleOutputStream(int size) {
			super(size);
		}

		public byte[] buffer() {
			return buf;
		}
	}

	@Override
	public final String execute() throws Exception {
		// Either parameter is enough; when both are given, the path branch below wins because it
		// is chosen whenever path is non-null.
		if(path == null && sharedFileId == null) {
			return "error.notfound";
		}

		// プロジェクトを取得する。
		project = projectService.getProjectByKey(getCurrentSpace(), projectKey);
		if(project == null ) {
			return "error.notfound";

		}

		// プロジェクトに参加していなければエラー
		User loginUser = getLoginUser();
		// Without read permission, a user who may edit the project is told they have not joined,
		// while every other user gets the same result as for a missing project.
		if(!authorizationService.canReadSharedFile(loginUser, project)) {
			//プロジェクトの参加が制限されているためプロジェクト未参加の場合はエラーを返す。
			if(authorizationService.canEditProject(loginUser, project.getId())) {
				return "error.notjoined";
			}
			return "error.notfound";
		}
		// ログインユーザーのカレントプロジェクトIDを、リクエストパラメータのプロジェクトIDに変更
		this.setCurrentProjectId(project.getId());

		try {
			// 共有ファイル情報を取得する。
			if (path == null) {
				entry = sharedFileService.getFileById(project, getLoginUser(), sharedFileId);
			} else {
				// Commons IO keeps the trailing separator on the directory, so "docs/a.txt" gives
				// dir "docs/" and name "a.txt".
				String dir = FilenameUtils.getFullPath(path);
				String name = FilenameUtils.getName(path);
				entry = sharedFileService.getFileByName(project, dir, name);
			}
			
			if(entry == null) {
				return "error.notfound";
			}
			
			// Runs only after an entry is found, so linkedIssues stays null on every error result.
			linkedIssues = issueService.findBySharedFileId(project, entry.getId());
		} catch (FileNotFoundException e) {
			return "error.notfound";
		}
		
		// When no engine matches, html stays null and hasHtml() reports false, so the file is not
		// rendered.
		TextRenderingEngine engine = wikiService.findTextRenderingEngineForFile(entry.getName());
		if (engine != null) {
			// 10 KiB is only the starting capacity; the stream grows for larger files.
			BufferAccessibleOutputStream output = new BufferAccessibleOutputStream(10 * 1024);
			sharedFileService.outputFile(project, loginUser, entry, output);
			
			// 書き込まれた分だけを変換する
			String text = convertJP(Arrays.copyOf(output.buffer(), output.size()));
			IOUtils.closeQuietly(output);

			html = wikiService.render(text, project, engine);
		}

		return SUCCESS;
	}

	/**
	 * Decodes as UTF-8 and re-encodes; identical bytes mean the input was valid UTF-8, otherwise
	 * replacement characters changed it and the bytes are decoded with the JISAutoDetect charset.
	 * An empty array round-trips and yields "".
	 */
	private static String convertJP(byte[] src) throws UnsupportedEncodingException {
		String utf = new String(src, "UTF8");
		byte[] utfb = utf.getBytes("UTF8");
		if (Arrays.equals(src, utfb)) {
			return utf;
		} else {
			return new String(src, "JISAutoDetect");
		}
	}
	
	/**
	 * 画像を出力します。
	 * @return アクション処理結果
	 * @throws Exception 例外が発生した場合
	 */
	public String outputImage() 
			throws Exception {

		// Unlike execute(), this action accepts only an id, not a path.
		if(sharedFileId == null) {
			return "error.notfound";
		}
		
		// プロジェクトを取得する。
		project = projectService.getProjectByKey(getCurrentSpace(), projectKey);
		if(project == null ) {
			return "error.notfound";
		}
		// プロジェクトに参加していなければエラー
		User loginUser = getLoginUser();
		if(!authorizationService.canReadSharedFile(loginUser, project)) {
			//プロジェクトの参加が制限されているためプロジェクト未参加の場合はエラーを返す。
			if(authorizationService.canEditProject(loginUser, project.getId())) {
				return "error.notjoined";
			}
			return "error.notfound";

		}

		// ログインユーザーのカレントプロジェクトIDを、リクエストパラメータのプロジェクトIDに変更
		this.setCurrentProjectId(project.getId());

		try {
			entry = sharedFileService.getFileById(project, getLoginUser(), sharedFileId);
			if(entry == null) {
				return "error.notfound";
			}

			// 画像でない場合はエラー
			if(!ImageUtil.isImageFileName(entry.getName())) {
				return "error.notfound";
			}
			
			HttpServletRequest request = ServletActionContext.getRequest();
			HttpServletResponse response = ServletActionContext.getResponse();

			// If-Modified-Since ヘッダチェック
			long modifiedSince = request.getDateHeader("If-Modified-Since");
			if (modifiedSince > 0) {
				Date modifiedSinceDate = new Date(modifiedSince);
				if (modifiedSinceDate.compareTo(entry.getUpdated()) >= 0) {
					// かつ、 modifiedSinceの時刻がファイルの更新時刻以降であれば 304 ステータスを返す
					if(log.isDebugEnabled()) {
						log.debug("If-Modified-Sinceヘッダより304を返しました");
					}
					response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
					// "none" renders no view; the 304 status alone answers the request.
					return "none";
				}
			}

			response.setContentType(ImageUtil.getContentType(entry.getName()));
			// The browser echoes this value back as If-Modified-Since, which lets the check above
			// answer later requests with 304.
			response.addDateHeader("Last-Modified", entry.getUpdated().getTime());
			
			// Writes the file body directly to the response after the headers are set, with no
			// intermediate buffer.
			sharedFileService.outputFile(project, loginUser, entry, response.getOutputStream());
		} catch (FileNotFoundException e) {
			return "error.notfound";
		}
		
		return "none";
	}
}
