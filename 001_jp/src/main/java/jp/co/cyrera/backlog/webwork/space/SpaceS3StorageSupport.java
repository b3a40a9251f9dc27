/*
 * Stores an uploaded space icon, resized to 60, under an S3 key and a temp path, both derived from
 * a hash of the space id. setImageInfo must run before doStore, since doStore builds both
 * locations from the hash and image name that setImageInfo records.
 */
package jp.co.cyrera.backlog.webwork.space;

import java.io.File;
import java.io.IOException;

import jp.co.cyrera.backlog.dto.UploadIconDto;
import jp.co.cyrera.backlog.support.S3StorageSupport;

import org.apache.commons.codec.digest.DigestUtils;

public class SpaceS3StorageSupport extends S3StorageSupport {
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
    // The hash is the MD5 hex of the id's binary digits; for example, id 5 hashes the string
    // "101".
    this.spaceHash = DigestUtils.md5Hex(Integer.toBinaryString(spaceId));
    this.tempImage = tempImage;
    this.tempImageName = tempImageName;
    this.imageName = imageName;
  }

  @Override
  public UploadIconDto doStore(String formatName) throws IOException {
    // Both locations end in the same file name; for example, imageName "icon" with format "png"
    // gives ".../icon.png".
    String s3Key = spaceResourceLocatorService.getSpaceIconS3Key(spaceHash)
      + File.separator + imageName + "." + formatName;    

    String imagePath = spaceResourceLocatorService.getTempDirectory(spaceHash).getAbsolutePath()
  	  + File.separator + imageName + "." + formatName;
    
    File storedImage = storeAndResize(s3Key, imagePath, DEFAULT_SIZE);

	// The stored, resized image fills the first two slots and the original temp upload fills the
	// third.
	UploadIconDto iconDto = new UploadIconDto(storedImage,
			storedImage, tempImage, formatName);
	
	return iconDto;
  }
}
