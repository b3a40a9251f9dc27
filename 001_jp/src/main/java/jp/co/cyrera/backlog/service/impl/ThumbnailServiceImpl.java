/*
 * Makes a thumbnail from an attachment's bytes held in memory. The bytes are wrapped in an
 * ImageInputStream, the image format is read from that stream, and the image is resized into a
 * byte buffer that becomes the ThumbnailDto. The stream is closed whether or not the resize
 * succeeds.
 */
package jp.co.cyrera.backlog.service.impl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.stream.ImageInputStream;

import jp.co.cyrera.backlog.dto.ThumbnailDto;
import jp.co.cyrera.backlog.entity.ByteContentable;
import jp.co.cyrera.backlog.entity.Identity;
import jp.co.cyrera.backlog.BacklogRuntimeException;
import jp.co.cyrera.backlog.service.ThumbnailService;
import jp.co.cyrera.backlog.util.ImageMagickUtil;
import jp.co.cyrera.commons.image.ImageUtils;

/**
 * Resizes the attachment's bytes in memory, with ImageMagick when installed and the Java resizer
 * otherwise, like the other thumbnail writers.
 */
public class ThumbnailServiceImpl extends BaseService implements ThumbnailService {

	@Override
	public <T extends Identity & ByteContentable> ThumbnailDto getThumb(T attachment, int size) {
		// A square box: size 100 means width 100 and height 100.
		return getThumb(attachment, size, size);
	}

	@Override
	public <T extends Identity & ByteContentable> ThumbnailDto getThumb(T attachment, int width, int height) {
		ImageInputStream iis = null;
		try {
			iis = ImageUtils.createImageInputStream(new ByteArrayInputStream(attachment.getContent()));
			// The detected format name is handed to whichever resizer runs.
			String formatName = ImageUtils.getFormatName(iis);
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			if (ImageMagickUtil.isAvailable()) {
				// Both resizers get the same arguments in the same order, so only availability
				// decides which engine is used.
				ImageMagickUtil.resize(iis, os, width, height, formatName, true, false, true);
			} else {
				ImageUtils.resize(iis, os, width, height, formatName, true, false, true);
			}
			return new ThumbnailDto(os.toByteArray());
		} catch (IOException e) {
			// The IOException is logged with its stack trace and rethrown as
			// BacklogRuntimeException with the message key err.thumbnail.cannotCreate.
			log.error(e, e);
			throw new BacklogRuntimeException("err.thumbnail.cannotCreate");
		} finally {
			// iis is still null if creating the stream threw; an error from close is ignored so it
			// cannot replace the result or the exception already raised.
			if (iis != null) {
				try {
					iis.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
