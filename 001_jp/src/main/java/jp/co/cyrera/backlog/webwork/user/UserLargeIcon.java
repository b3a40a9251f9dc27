/*
 * Serves a user's icon at the large size, building that size on demand from the stored
 * default-size file. canLoadImage allows the image only when its name parses as a user id the
 * login user may read. The local folder and the S3 key both end in the size folder. prepare looks
 * in the size folder for a file named after iconId. If there is none, it resizes the first
 * matching file from the parent folder into it, preferring ImageMagick, and removes the output if
 * writing fails.
 */
package jp.co.cyrera.backlog.webwork.user;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;

import javax.imageio.stream.ImageInputStream;

import jp.co.cyrera.backlog.BacklogRuntimeException;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.support.UploadUserIconImageSupport;
import jp.co.cyrera.backlog.util.IOUtil;
import jp.co.cyrera.backlog.util.ImageMagickUtil;
import jp.co.cyrera.backlog.webwork.AbstractLoadImageAction;
import jp.co.cyrera.backlog.webwork.annotations.RequestParam;
import jp.co.cyrera.commons.image.ImageUtils;

public class UserLargeIcon extends AbstractLoadImageAction {

	private static final long serialVersionUID = -6361148855494930664L;
	private static final String NULL_USER_ICON_PATH = "/images/null-20.gif";
	private static final String UNREADABLE_USER_ICON_PATH = "/images/no_user_100.png";
	/**
	 * 31536000 is 365 × 86400, which is one year when read as seconds.
	 */
	private static final long MAX_AGE = 31536000L;
	private Integer size = 100;

	@RequestParam
	public void setSize(Integer size) {
		// Only the large size is stored (under its own folder, locally and on S3); any other keeps the default.
		if (size != null && size == UploadUserIconImageSupport.LARGE_SIZE) {
			this.size = size;
		}
	}

	private Integer iconId = null;
	public Integer getIconId() {
		return iconId;
	}

	@RequestParam
	public void setIconId(Integer iconId) {
		this.iconId = iconId;
	}

	@Override
	protected boolean canLoadImage(User loginUser, String imageName) {
		try {
			// A non-numeric image name cannot name a user, so it is refused rather than failing.
			return authorizationService.canReadUserIcon(loginUser, Integer.parseInt(imageName));
		} catch (NumberFormatException e) {
			return false;
		}
	}

	@Override
	protected boolean shouldShowDefault() {
		return false;
	}

	@Override
	protected File getImageDirectory() {
		return new File(spaceResourceLocatorService.getUserIconDirectory(getCurrentSpaceId()) + File.separator + size);
	}
	
	
	@Override
	protected String getS3DirectoryKey(String spaceHash) {
		return spaceResourceLocatorService.getUserIconS3Key(spaceHash) + File.separator + size;
	}

	@Override
	protected String getImageName() {
		// iconId has no default, so a request without it throws NullPointerException here.
		return getIconId().toString();
	}

	@Override
	protected long getMaxAge() {
		return MAX_AGE;
	}

	@Override
	protected String getNullImagePath() {
		return NULL_USER_ICON_PATH;
	}

	@Override
	protected String getUnreadableImagePath() {
		return UNREADABLE_USER_ICON_PATH;
	}

	@Override
	protected void prepare() {
		File imageDir = getImageDirectory();
		if (!imageDir.exists()) {
			imageDir.mkdirs();
		}

		File[] files = imageDir.listFiles(new FilenameFilter() {

			@Override
			public boolean accept(File dir, String name) {
				// Matches case-insensitively on the name plus a dot: for icon 42, both 42.png and
				// 42.PNG match, but 420.png does not.
				return name.toLowerCase().startsWith(getImageName() + ".");
			}

		});

		if (files == null || files.length == 0) {
			File defaultDir = imageDir.getParentFile();
			File[] defaultFiles = defaultDir.listFiles(new FilenameFilter() {

				@Override
				public boolean accept(File dir, String name) {
					return name.toLowerCase().startsWith(getImageName() + ".");
				}
			});
			if (defaultFiles != null && defaultFiles.length > 0) {
				FileOutputStream os = null;
				// Only the first match is used; File.listFiles gives no order, so with several
				// formats present the source file is arbitrary.
				ImageInputStream iis = ImageUtils.createImageInputStream(defaultFiles[0]);
				String formatName = ImageUtils.getFormatName(iis);

				if (formatName == null) {
					// The try block below has not started yet, so the stream is closed here by
					// hand.
					IOUtil.close(iis);
					throw new BacklogRuntimeException(getText("err.unsupported.image"));
				}
				if (formatName.toLowerCase().indexOf("bmp") > -1) {
					// BMP sources are written as GIF, so the output for icon 42 becomes 42.gif.
					formatName = "gif";
				}

				File outFile = new File(imageDir.getAbsolutePath() + File.separator + getImageName() + "." + formatName);
				// Stays false on any exception, so finally deletes the partial file; otherwise the
				// filter above would find it next time and skip regeneration.
				boolean completed = false;
				try {
					os = new FileOutputStream(outFile);

					if (ImageMagickUtil.isAvailable()) {
						log.debug("ImageMagick を利用してユーザアイコンをサムネイル出力します ["+getImageName()+"]");
						ImageMagickUtil.resizeWithExtent(iis, os, size, size, formatName, true, false, false);
					} else {
						ImageUtils.resize(iis, os, size, size, formatName, true, false, false);
					}
					completed = true;
				} catch (IOException e) {
					throw new BacklogRuntimeException(getText("err.unsupported.image"));
				} finally {
					IOUtil.close(os);
					IOUtil.close(iis);
					if (!completed) {
						outFile.delete();
					}
				}
			}
		}
	}

}
