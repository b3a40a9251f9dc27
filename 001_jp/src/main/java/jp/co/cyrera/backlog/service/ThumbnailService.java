package jp.co.cyrera.backlog.service;

import jp.co.cyrera.backlog.dto.ThumbnailDto;
import jp.co.cyrera.backlog.entity.ByteContentable;
import jp.co.cyrera.backlog.entity.Identity;

/**
 * 添付画像のサムネイルを作る。3 引数の getThumb は CacheThumbnailInterceptor がキャッシュする。
 */
public interface ThumbnailService {

	/**
	 * size × size に収まるサムネイル。
	 */
	public <T extends Identity & ByteContentable> ThumbnailDto getThumb(T attachment, int size);

	/**
	 * width × height に収まるサムネイル (縦横比は保つ)。
	 */
	public <T extends Identity & ByteContentable> ThumbnailDto getThumb(T attachment, int width, int height);
}
