/*
 * Caches generated thumbnails for attachments and page attachments in the Ehcache region
 * "thumbnail-attachment", with one entry per item and requested width and height. Each key starts
 * with a per-item prefix of type name and id, then width and height. That lets
 * clearAttachmentThumbnail drop every size of one item by scanning keys for the prefix. Put, get
 * and clear all derive their keys through the same two key methods.
 */
package jp.co.cyrera.backlog.cache.impl;

import java.util.ArrayList;
import java.util.List;

import jp.co.cyrera.backlog.cache.CacheThumbnailManager;
import jp.co.cyrera.backlog.dto.ThumbnailDto;
import jp.co.cyrera.backlog.entity.Attachment;
import jp.co.cyrera.backlog.entity.ByteContentable;
import jp.co.cyrera.backlog.entity.Identity;
import jp.co.cyrera.backlog.entity.PageAttachment;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;

public class CacheThumbnailManagerImpl implements CacheThumbnailManager {

    /**
     * This separates the key parts. The prefix ends with it, so the width follows directly.
     */
    public static final String KEY_SEP = ":";
    public static final String KEY_PREFIX_ATTACHMENT_THUMBNAIL = "attachment";
    public static final String KEY_PREFIX_PAGE_ATTACHMENT_THUMBNAIL = "page-attachment";

    private CacheManager cacheManager;

    public CacheThumbnailManagerImpl() {
        this(null);
    }

    public CacheThumbnailManagerImpl(final String configurationFileName) {
        cacheManager = CacheManager.create(configurationFileName);
        if (cacheManager.getCache("thumbnail-attachment") == null) {
            cacheManager.addCache("thumbnail-attachment");
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Identity & ByteContentable> void cacheAttachmentThumbnail(final T attachment, final ThumbnailDto thumbnailDto, final int width, final int height) {
        Cache cache = cacheManager.getCache("thumbnail-attachment");
        cache.put(new Element(getAttachmentThumbnailKey(attachment, width, height), thumbnailDto));
    }

    @Override
    public <T extends Identity & ByteContentable> void clearAttachmentThumbnail(final T attachment) {
        Cache cache = cacheManager.getCache("thumbnail-attachment");
        String keyPrefix = getAttachmentThumbnailKeyPrefix(attachment);
        // Keys are collected in one pass and removed afterwards, so the cache is not changed while
        // its key list is read. The String cast matches the keys this class puts, which are all
        // strings.
        List keys = cache.getKeys();
        List<String> removeKeys = new ArrayList<String>();
        for (int i = 0; i < keys.size(); i++) {
            String key = (String) keys.get(i);
            if (key.startsWith(keyPrefix)) {
                removeKeys.add(key);
            }
        }
        for (String key : removeKeys) {
            cache.remove(key);
        }
    }

    @Override
    public <T extends Identity & ByteContentable> ThumbnailDto getAttachmentThumbnail(final T attachment, final int width, final int height) {
        Cache cache = cacheManager.getCache("thumbnail-attachment");
        Element element = cache.get(getAttachmentThumbnailKey(attachment, width, height));
        // A miss, or an expired or evicted entry, gives null.
        return element == null ? null : (ThumbnailDto) element.getValue();
    }

    /**
     * Example: an Attachment with id 12 at 100 by 80 gives "attachment:12:100:80". A
     * PageAttachment with the same id gives "page-attachment:12:100:80", so the two types never
     * share a key.
     */
    final <T extends Identity & ByteContentable> String getAttachmentThumbnailKey(final T attachment, final int width, final int height) {
        StringBuilder sb = new StringBuilder();
        sb.append(getAttachmentThumbnailKeyPrefix(attachment));
        sb.append(width);
        sb.append(KEY_SEP).append(height);
        return sb.toString();
    }

    /**
     * The trailing separator stops the prefix for id 1, "attachment:1:", from matching id 12's
     * keys. An item that is neither Attachment nor PageAttachment gets no type name, so its prefix
     * starts with the separator.
     */
    final <T extends Identity & ByteContentable> String getAttachmentThumbnailKeyPrefix(final T attachment) {
        StringBuilder sb = new StringBuilder();
        if (attachment instanceof Attachment) {
            sb.append(KEY_PREFIX_ATTACHMENT_THUMBNAIL);
        } else if (attachment instanceof PageAttachment) {
            sb.append(KEY_PREFIX_PAGE_ATTACHMENT_THUMBNAIL);
        }
        sb.append(KEY_SEP).append(attachment.getId());
        sb.append(KEY_SEP);
        return sb.toString();
    }

    /**
     * This stops the shared singleton manager and every cache it holds, not just this region.
     */
    public void shutdown() {
        cacheManager.shutdown();
    }
}
