/*
 * Prepares a project header image for S3 storage. setImageInfo must be called first: it records
 * the uploaded temp file and the target name, and it derives a per-space hash. doStore then copies
 * the upload unchanged into the space's temp directory and stores it under the header-image key by
 * calling the inherited store().
 */
package jp.co.cyrera.backlog.webwork.theme;

import java.io.File;
import java.io.IOException;

import jp.co.cyrera.backlog.dto.UploadIconDto;
import jp.co.cyrera.backlog.support.S3StorageSupport;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;

public class ProjectHeaderImageS3StorageSupport extends S3StorageSupport {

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
        // The hash is the MD5 hex of the space id written in binary, so space 5 hashes the string
        // "101"; it keys both the S3 prefix and the temp directory.
        this.spaceHash = DigestUtils.md5Hex(Integer.toBinaryString(spaceId));
        this.tempImage = tempImage;
        this.tempImageName = tempImageName;
        this.imageName = imageName;
    }

    @Override
    public UploadIconDto doStore(String formatName) throws IOException {
        // The key is the header prefix, then the image name and format joined by File.separator,
        // for example "<prefix>/42.png" on a system whose separator is a slash.
        String s3Key = spaceResourceLocatorService.getProjectHeaderImageS3Key(spaceHash) + File.separator
                + imageName + "." + formatName;

        String imagePath = spaceResourceLocatorService.getTempDirectory(spaceHash).getAbsolutePath()
                + File.separator + imageName + "." + formatName;
        File file = new File(imagePath);
        // The copy gives the stored file the final "<name>.<format>" name in the space's temp
        // directory before store() runs.
        FileUtils.copyFile(tempImage, file);
        File storedImage = store(s3Key, file);

        return new UploadIconDto(storedImage, storedImage, tempImage, formatName);
    }
}
