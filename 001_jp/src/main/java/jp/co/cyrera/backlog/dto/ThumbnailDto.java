/*
 * Keeps the image bytes as passed and wraps them in a fresh ByteArrayInputStream on each getData()
 * call, so readers never share a read position.
 */
package jp.co.cyrera.backlog.dto;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Serializable;

/**
 * サムネイル画像。キャッシュに置かれるので、読むたびに新しいストリームを返す。
 */
public class ThumbnailDto implements Serializable {

	private static final long serialVersionUID = 1L;

	private final byte[] data;

	public ThumbnailDto(byte[] data) {
		this.data = data;
	}

	public InputStream getData() {
		return new ByteArrayInputStream(data);
	}
}
