/*
 * Validates an uploaded image held in a temporary file and stores it in S3, with subclasses
 * supplying the image data and the storage layout through the abstract methods. store skips empty
 * uploads, then checks the extension, whether the image can be decoded, and the size. It then
 * detects the format and passes it to doStore. Subclass code can upload with store or
 * storeAndResize for each key. Each upload builds its own S3 client and TransferManager, waits for
 * the transfer, and shuts both down.
 */
package jp.co.cyrera.backlog.support;

import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.transfer.TransferManager;
import com.amazonaws.services.s3.transfer.Upload;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.stream.ImageInputStream;

import jp.co.cyrera.backlog.dto.UploadIconDto;
import jp.co.cyrera.backlog.service.SpaceResourceLocatorService;
import jp.co.cyrera.backlog.support.upload.UploadImageException;
import jp.co.cyrera.backlog.util.IOUtil;
import jp.co.cyrera.backlog.util.ImageMagickUtil;
import jp.co.cyrera.commons.image.ImageRuntimeException;
import jp.co.cyrera.commons.image.ImageUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class S3StorageSupport {

	private static final Log log = LogFactory.getLog("S3StorageSupport");

	/**
	 * Uploads larger than 1,048,576 bytes are rejected; a file of exactly that size passes.
	 */
	private long maxImageFileSize = 1024 * 1024;
	/**
	 * Matched against the end of the lower-cased file name, see isSupportFormatExt.
	 */
	private String[] supportFormatExts = { "gif", "jpg", "jpeg", "png" };

	protected SpaceResourceLocatorService spaceResourceLocatorService;
	private String bucketName;
	private String endPoint;

	public abstract File getTempImage();
	public abstract String getTempImageName();
	public abstract String getImageName();
	public abstract void setImageInfo(Integer spaceId, File tempImage, String tempImageName, String imageName);
	public abstract UploadIconDto doStore(String formatName) throws IOException;

	public void setSpaceResourceLocatorService(SpaceResourceLocatorService spaceResourceLocatorService) {
		this.spaceResourceLocatorService = spaceResourceLocatorService;
	}

	public void setBucketName(String bucketName) {
		this.bucketName = bucketName;
	}

	public void setEndPoint(String endPoint) {
		this.endPoint = endPoint;
	}

	/**
	 * Returns null without validating when there is no temporary file or it is empty, so callers
	 * must accept a null result.
	 */
	public UploadIconDto store() throws Exception {
		if (getTempImage() == null || getTempImage().length() == 0) {
			return null;
		}

		validateImage();

		String formatName = getFormatName();
		return doStore(formatName);
	}

	/**
	 * Writes the resized copy to imagePath and uploads that copy; the temporary original is left
	 * as it is.
	 */
	protected File storeAndResize(String s3Key, String imagePath, int size) throws IOException {
		// リサイズ処理
		File resizedImage = resizeImage(imagePath, size);

		upload(s3Key, resizedImage);
		return resizedImage;
	}

	protected File store(String s3Key, File image) throws IOException {
		upload(s3Key, image);
		return image;
	}

	/**
	 * Upload errors are logged and rethrown unchecked. Callers such as storeAndResize return the
	 * file only when the upload succeeded.
	 */
	private void upload(String s3Key, File image) {
		try {
			log.debug("[S3-IMAGE-UPLOAD]:" + bucketName + ":" + s3Key);
			PutObjectRequest request = new PutObjectRequest(bucketName, s3Key, image);
			store(request);
		} catch (Exception e) {
			log.error("ファイルの保存に失敗しました。[" + s3Key + "]", e);
			// Restores the thread's interrupt flag, because catching InterruptedException clears
			// it.
			if (e instanceof InterruptedException) {
				Thread.currentThread().interrupt();
			}
			throw new RuntimeException("ファイルの保存に失敗しました。[" + s3Key + "]", e);
		}
	}

	/**
	 * Resizes the temporary image into a size-by-size box at imagePath. It uses ImageMagick when
	 * that is available and otherwise the Java resizer.
	 */
	private File resizeImage(String imagePath, int size) throws IOException {
		ImageInputStream iis = ImageUtils.createImageInputStream(getTempImage());

		File resizedImage = null;
		FileOutputStream outputStream = null;
		try {
			resizedImage = new File(imagePath);
			outputStream = new FileOutputStream(resizedImage);
			if (ImageMagickUtil.isAvailable()) {
				ImageMagickUtil.resizeWithExtent(iis, outputStream,
						size, size, getImageName(), true, false, true);
			} else {
				ImageUtils.resize(iis, outputStream,
						size, size, getImageName(), true, false, true);
			}
		} catch (IOException e) {
			// Only an Unsupported Image Type failure propagates. Any other IOException is dropped
			// and the file is returned as it stands.
			if (e.getMessage().indexOf("Unsupported Image Type") <= -1) {
				return resizedImage;
			}
			throw e;
		} finally {
			// Both streams are closed on every path, including the early return above.
			IOUtil.close(outputStream);
			IOUtil.close(iis);
		}

		return resizedImage;
	}

	private void store(PutObjectRequest request) throws InterruptedException {
		AmazonS3Client s3 = createClient();
		TransferManager tm = null;
		try {
			tm = new TransferManager(s3);
			// Objects are stored with the AuthenticatedRead canned ACL, and waitForCompletion
			// blocks until the transfer ends or throws.
			Upload upload = tm.upload(request.withCannedAcl(CannedAccessControlList.AuthenticatedRead));
			upload.waitForCompletion();
		} finally {
			if (tm != null) {
				// shutdownNow stops the manager's threads; the client is shut down separately
				// after it.
				tm.shutdownNow();
			}
			s3.shutdown();
		}
	}

	private AmazonS3Client createClient() {
			/* クラウド上に配置する場合は各環境の設定エリアに動作に必要な情報を記述 */
		AmazonS3Client client = new AmazonS3Client();
		client.setEndpoint(endPoint);

		return client;
	}

	private void validateImage() throws UploadImageException {
		if (getTempImage() != null && getTempImage().length() > 0) {
			// Checks run cheapest first: extension, then decodability, then byte size.
			if (!isSupportFormatExt(getTempImageName())) {
				throw new UploadImageException("err.unsupported.image");
			}

			ImageInputStream iis = null;
			try {
				iis = ImageUtils.createImageInputStream(getTempImage());
				if (!ImageUtils.isSupported(iis)) {
					throw new UploadImageException("err.invalid.image");
				}
				if (getTempImage().length() > maxImageFileSize) {
					throw new UploadImageException("err.contentLength.image");
				}
			} catch (ImageRuntimeException e) {
				throw new UploadImageException(e, "err.unsupported.image");
			}
			catch (RuntimeException e) {
				if (e.getMessage() != null && e.getMessage().indexOf("Invalid image format") > -1) {
					throw new UploadImageException("err.unsupported.image");
				}
				throw e;
			} finally {
				if (iis != null) {
					try {
						iis.close();
					} catch (IOException iioException) {
						log.error(iioException.getMessage(), iioException);
					}
				}
			}
		} else if (getTempImage() != null && getTempImage().length() == 0 && getTempImageName() != null && getTempImageName().length() > 0) {
			throw new UploadImageException("err.contentLength.image");
		}
	}

	/**
	 * BMP input is reported as gif, so doStore receives gif for a BMP file. A format that cannot
	 * be detected raises err.unsupported.image.
	 */
	private String getFormatName() throws UploadImageException {
		ImageInputStream iis = null;
		String formatName = null;
		try {
			iis = ImageUtils.createImageInputStream(getTempImage());
			formatName = ImageUtils.getFormatName(iis);
			if (formatName == null) {
				throw new UploadImageException("err.unsupported.image");
			} else if (formatName.toLowerCase().indexOf("bmp") > -1) {
				formatName = "gif";
			}
		} finally {
			if (iis != null) {
				try {
					iis.close();
				} catch (IOException e) {
					log.error(e.getMessage(), e);
				}
			}
		}
		return formatName;
	}

	/**
	 * Example: Photo.JPG passes because it is lower-cased and then ends with .jpg, while photo.bmp
	 * and a bare name jpg fail.
	 */
	protected boolean isSupportFormatExt(String name) {
		String lowerName = name.toLowerCase();
		for (int i = 0; i < supportFormatExts.length; i++) {
			if (lowerName.endsWith("." + supportFormatExts[i])) {
				return true;
			}
		}
		return false;
	}
}
