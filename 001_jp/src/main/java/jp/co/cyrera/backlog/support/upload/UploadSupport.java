/*
 * Tracks files uploaded during one session by copying each into the attachment temp directory and
 * recording it as a TmpFile with a random id, the display name, the copy's path and its size.
 * UploadHelper creates an instance from the session ID, so that ID's digest tags every temp file
 * name. Callers add and remove files by id, then turn the recorded copies into Attachment or
 * PullRequestAttachment objects. deleteFiles, also run from finalize, removes the copies from
 * disk.
 */
package jp.co.cyrera.backlog.support.upload;

import com.opensymphony.util.GUID;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import jp.co.cyrera.backlog.dto.RecordCountDto;
import jp.co.cyrera.backlog.entity.Attachment;
import jp.co.cyrera.backlog.entity.PullRequestAttachment;
import jp.co.cyrera.backlog.entity.Space;
import jp.co.cyrera.backlog.util.DigestUtil;
import jp.co.cyrera.backlog.util.IOUtil;
import jp.co.cyrera.backlog.webwork.attachment.AttachmentConstants;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONObject;
import org.json.JSONString;
import org.seasar.framework.exception.IORuntimeException;

public class UploadSupport implements Serializable {

	private static final long serialVersionUID = -220291930215371352L;

	private final static Log LOG = LogFactory.getLog(UploadSupport.class);

	private final String digest;

	final List<TmpFile> tmpFiles = new ArrayList<TmpFile>();

	UploadSupport(String sessionId) {
		// Only a digest of the session ID is kept; it goes into temp file names and the debug log.
		this.digest = DigestUtil.stringToDigest(sessionId);
	}

	public String addFile(File file, String name) {
		// The stored name is the one UploadHelper resolves from the current servlet request, so
		// this needs an active request.
		name = UploadHelper.getUploadFileName(name);
		TmpFile tmpFile = createTmpFile(file, name);
		this.tmpFiles.add(tmpFile);
		return tmpFile.id;
	}

	public boolean removeFile(String fileId) {
		TmpFile tmpFile = getTmpFile(fileId);
		if (tmpFile != null) {
			tmpFiles.remove(tmpFile);
			// The entry leaves the list even if the file on disk cannot be deleted; the return
			// value reports only the delete.
			return (new File(tmpFile.path)).delete();
		}
		return false;
	}

	TmpFile getTmpFile(String fileId) {
		for (TmpFile f : tmpFiles)
			if (f.id.equals(fileId))
				return f;
		return null;
	}

	public TmpFile getTmpFileByName(String fileName) {
		for (TmpFile f : tmpFiles)
			if (f.name.equals(fileName))
				return f;
		return null;
	}

	public List<Attachment> getAttachments() throws IOException {
		List<Attachment> ret = new ArrayList<Attachment>(tmpFiles.size());
		for (TmpFile f : tmpFiles) {
			ret.add(createAttachment(f));
		}
		return ret;
	}

	private Attachment createAttachment(TmpFile f) throws IOException {
		File file = new File(f.path);
		Attachment attachment = new Attachment();
		attachment.setName(f.name);
		attachment.setContent(IOUtil.toByteArray(file));
		// The size comes from the recorded length of the copy, narrowed to int, and the content is
		// read fully into memory.
		attachment.setSize((int) f.size);
		return attachment;
	}

	public Attachment getAttachment(String fileId) throws IOException {
		TmpFile t = getTmpFile(fileId);
		return (t != null ? createAttachment(t) : null);
	}

	public List<PullRequestAttachment> getPullRequestAttachments() throws IOException {
		return tmpFiles.stream()
				.map(PullRequestAttachment::new)
				.collect(Collectors.toList());
	}

	public PullRequestAttachment getPullRequestAttachment(String fileId) throws IOException {
		TmpFile t = getTmpFile(fileId);
		return (t != null ? new PullRequestAttachment(t) : null);
	}

	public boolean isEmpty() {
		return tmpFiles.isEmpty();
	}

	public List<TmpFile> getTmpFiles() {
		// Callers outside the package get a read-only view, so changes go through addFile,
		// removeFile and deleteFiles.
		return Collections.unmodifiableList(tmpFiles);
	}

	public RecordCountDto getRecordCountDto(Space space) {
		RecordCountDto ret = new RecordCountDto();
		ret.setLimit(space.getLicence().getAttachmentNumLimit());
		// Counts the files currently held against the licence's attachment count limit;
		// UploadValidator rejects the upload when this is not valid.
		ret.setRecordCount(tmpFiles.size());
		ret.setName("attachmentNum");
		return ret;
	}

	public void deleteFiles() {
		if (LOG.isDebugEnabled())
			LOG.debug("アップロードされた一時ファイルを削除します [" + digest + "]");

		for (TmpFile f : tmpFiles)
			(new File(f.path)).delete();
		// The list is cleared even when some deletes fail, so those copies are no longer tracked.
		tmpFiles.clear();
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();

		if (LOG.isDebugEnabled())
			LOG.debug("アップロードファイルのクリーンナップ処理を行います");

		// Deletes leftover copies when the object is garbage collected, in case deleteFiles was
		// never called.
		if (CollectionUtils.isNotEmpty(tmpFiles))
			deleteFiles();

	}

	TmpFile createTmpFile(File src, String name) {
		String id = GUID.generateGUID();
		// The destination name holds the session digest, the new GUID and a digest of the name.
		// The user's file name never appears in the path, and two uploads with the same name get
		// distinct files.
		File dest = new File(AttachmentConstants.TEMP_DIR_PATH + File.separator + createTmpFilename(id, name));
		try {
			if (LOG.isDebugEnabled())
				LOG.debug("アップロードファイル「" + src.getPath() + "」の一時コピーを「" + dest.getPath() + "」に生成します");
			FileUtils.copyFile(src, dest);
			// The size is measured on the copy after copying, and an IOException is rethrown
			// unchecked.
			return new TmpFile(id, dest.getAbsolutePath(), name, dest.length());
		} catch (IOException e) {
			throw new IORuntimeException(e);
		}
	}

	String createTmpFilename(String id, String name) {
		// Produces names shaped like __BLGUPLOAD__<session digest>_<id>_<name digest>.
		return new StringBuilder("__BLGUPLOAD__")
				.append(this.digest)
				.append("_")
				.append(id)
				.append("_")
				.append(DigestUtil.stringToDigest(name)).toString();
	}

	/**
	 * Immutable record of one temp copy. Its JSON form exposes id, name and size but leaves out
	 * the server path, while toString includes the path.
	 */
	public static class TmpFile implements JSONString, Serializable {
		private static final long serialVersionUID = -3734972425914127872L;

		final String path;
		final String name;
		final String id;
		final long size;

		public TmpFile(String id, String path, String name, long size) {
			this.id = id;
			this.path = path;
			this.name = name;
			this.size = size;
		}

		public String getId() {
			return id;
		}

		public String getPath() {
			return path;
		}

		public String getName() {
			return name;
		}

		public long getSize() {
			return size;
		}

		private static final String FORMAT = "{\"id\":%s, \"name\":%s, \"size\":%d}";

		@Override
		public String toJSONString() {
			return String.format(FORMAT, JSONObject.quote(id), JSONObject.quote(name), size);
		}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append("id=").append(id);
			sb.append(",");
			sb.append("path=").append(path);
			sb.append(",");
			sb.append("name=").append(name);
			sb.append(",");
			sb.append("size=").append(size);
			return sb.toString();
		}
	}

}
