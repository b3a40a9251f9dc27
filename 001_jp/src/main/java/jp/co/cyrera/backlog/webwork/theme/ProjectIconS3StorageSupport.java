/*
 * Prepares a project icon for S3 storage. setImageInfo records the uploaded temp file, the target
 * name and a per-space hash, and it must run before doStore. doStore builds the icon key and a
 * temp path from that hash, then hands both to the inherited storeAndResize, which produces a
 * square icon of DEFAULT_SIZE.
 */
package jp.co.cyrera.backlog.webwork.theme;

import java.io.File;
import java.io.IOException;

import jp.co.cyrera.backlog.dto.UploadIconDto;
import jp.co.cyrera.backlog.support.S3StorageSupport;

import org.apache.commons.codec.digest.DigestUtils;

public class ProjectIconS3StorageSupport extends S3StorageSupport {

    /**
     * Edge length, in pixels, passed to storeAndResize; it is separate from EditTheme's
     * configurable defaultThumbnailSize used for local icons.
     */
    public static final int DEFAULT_SIZE = 60;

    private String spaceHash;
    private File tempImage;
    private String tempImageName;
    private String imageName;

    @Override
    public File getTempImage() {
        return tempImage;
    }

    @Override
    public String getTempImageName() {
        return tempImageName;
    }

    @Override
    public String getImageName() {
        return imageName;
    }

    @Override
    public void setImageInfo(Integer spaceId, File tempImage, String tempImageName, String imageName) {
        // The hash is derived the same way as in the header-image support: MD5 hex of the binary
        // form of the space id.
        this.spaceHash = DigestUtils.md5Hex(Integer.toBinaryString(spaceId));
        this.tempImage = tempImage;
        this.tempImageName = tempImageName;
        this.imageName = imageName;
    }

    @Override
    public UploadIconDto doStore(String formatName) throws IOException {
        String s3Key = spaceResourceLocatorService.getProjectIconS3Key(spaceHash) + File.separator
                + imageName + "." + formatName;

        String imagePath = spaceResourceLocatorService.getTempDirectory(spaceHash).getAbsolutePath()
                + File.separator + imageName + "." + formatName;

        // The resizing and the file writing are left to storeAndResize, which receives the path it
        // should write to; the returned file fills the first two slots, and the original upload
        // the third.
        File storedImage = storeAndResize(s3Key, imagePath, DEFAULT_SIZE);
        return new UploadIconDto(storedImage, storedImage, tempImage, formatName);
    }
}
