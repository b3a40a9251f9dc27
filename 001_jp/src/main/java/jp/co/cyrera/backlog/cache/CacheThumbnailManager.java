/*
 * Contract for caching attachment thumbnails. The type bound requires an attachment that is both
 * an Identity and a ByteContentable. Thumbnails are stored and read by file plus w and h, and
 * clearing takes only the file.
 */
package jp.co.cyrera.backlog.cache;

import jp.co.cyrera.backlog.dto.ThumbnailDto;
import jp.co.cyrera.backlog.entity.ByteContentable;
import jp.co.cyrera.backlog.entity.Identity;

/**
 * サムネイル画像を保持
 * 
 */
public interface CacheThumbnailManager {
	
	public static final String CACHE_THUMBNAIL_ATTACHMENT_NAME = "thumbnail-attachment";
	
	public <T extends Identity & ByteContentable>
	void cacheAttachmentThumbnail(T file, ThumbnailDto thumbnailDto, int w, int h);

	public <T extends Identity & ByteContentable>
	ThumbnailDto getAttachmentThumbnail(T file, int w, int h);
	
	public <T extends Identity & ByteContentable>
	void clearAttachmentThumbnail(T file);
}
