/*
 * Stores user icons in an S3 bucket and builds their public URLs. storeUserIcon names the icon and
 * reads its size from the original image. It then copies the original, large and thumbnail files
 * into a fresh temp directory, appending no suffix, _L and _S. Next it uploads them with
 * TransferManager, and this class supplies each object's metadata. The temp directory, the
 * transfer manager and the client are released afterwards. Keys follow s3CdnRoot/<space
 * hash>/user_icon/<stored name>[suffix], the layout that deleteUserIcon removes and getUserIconURL
 * points at. Bucket, endpoint, key root and an optional CDN base are set through setters.
 */
package jp.co.cyrera.backlog.service.icon.impl;

import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.StorageClass;
import com.amazonaws.services.s3.transfer.MultipleFileUpload;
import com.amazonaws.services.s3.transfer.ObjectMetadataProvider;
import com.amazonaws.services.s3.transfer.TransferManager;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.stream.ImageInputStream;

import jp.co.cyrera.backlog.dto.UploadIconDto;
import jp.co.cyrera.backlog.entity.Icon;
import jp.co.cyrera.backlog.entity.UserIcon;
import jp.co.cyrera.backlog.service.icon.IconStorage;
import jp.co.cyrera.backlog.util.AttachmentUtil;
import jp.co.cyrera.commons.image.ImageUtils;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.seasar.framework.util.StringUtil;

public class IconS3Storage implements IconStorage, ObjectMetadataProvider {

    /**
     * 60*60*24*365 = 31,536,000 seconds, written into the Cache-Control header of every uploaded
     * object.
     */
    private static final long MAX_AGE=60L*60*24*365; // 1 year
    private static final Log LOG = LogFactory.getLog(IconS3Storage.class);

    protected String bucketName;
    protected String endPoint;
    /**
     * Key root inside the bucket. Every object key starts with this value followed by a slash.
     */
    protected String s3CdnRoot;
    /**
     * Optional CDN base URL. When it is empty, getUserIconURL builds a path-style URL on endPoint
     * instead.
     */
    protected String cdnIconUrl;

    public void setBucketName(String bucketName) {
        this.bucketName = bucketName;
    }

    public void setEndPoint(String endPoint) {
        this.endPoint = endPoint;
    }

    public void setS3CdnRoot(String s3CdnRoot) {
        this.s3CdnRoot = s3CdnRoot;
    }

    public void setCdnIconUrl(String cdnIconUrl) {
        this.cdnIconUrl = cdnIconUrl;
    }

    @Override
    public Collection<Icon> getUserIcon(int spaceId, int userId) {
        return null;
    }

    @Override
    public Collection<Icon> getProjectIcon(int spaceId, int projectId) {
        return null;
    }

    @Override
    public Collection<Icon> getSpaceIcon(int spaceId) {
        return null;
    }

    @Override
    public UserIcon storeUserIcon(UploadIconDto iconDto, int spaceId, int userId) throws Exception{
        UserIcon userIcon = new UserIcon();
        // The directory depends only on the space, so all users of a space share one key prefix.
        // The random stored name keeps their files apart.
        userIcon.setDirectory(createUserIconStoredDirPath(spaceId));
        userIcon.setFileName(createStoredName(iconDto.getOriginalFileName()));
        userIcon.setUserId(userId);
        // Width and height are taken from the original upload, not from the resized copies.
        BufferedImage img = ImageIO.read(iconDto.getTmpFile());
        userIcon.setWidth(img.getWidth());
        userIcon.setHeight(img.getHeight());

        AmazonS3Client s3 = createClient();
        TransferManager tm = null;
        // Each call works in its own randomly named temp directory, so concurrent uploads do not
        // collide on file names.
        File directory = createTmpDir();
        try {
            List<File> files = copyFilesToUpload(iconDto, directory, userIcon.getFileName());
            tm = new TransferManager(s3);
            // Each key is the prefix plus the file's path relative to directory. This gives
            // <s3CdnRoot>/<dir><name>, <name>_L and <name>_S. Passing this makes TransferManager
            // call provideObjectMetadata for every file.
            MultipleFileUpload upload = tm.uploadFileList(bucketName,
                    s3CdnRoot + "/" + userIcon.getDirectory(), directory, files, this);
            // Blocks until all three uploads finish, so the returned UserIcon refers to objects
            // that already exist.
            upload.waitForCompletion();
        } catch (Exception e) {
            LOG.error("ユーザーアイコンの保存に失敗しました。[spaceId=" + spaceId + ",userId=" + userId + "]", e);
            // Rethrown after logging, so the caller does not go on to record an icon that was
            // never uploaded.
            throw e;
        }finally {
            if (tm != null) {
                tm.shutdownNow();
            }
            s3.shutdown();
            deleteCopyFiles(directory);
        }

        return userIcon;
    }

    @Override
    public void deleteUserIcon(UserIcon useIcon, int spaceId) {
        AmazonS3Client s3 = createClient();
        try {
            // Rebuilds the key storeUserIcon uploaded under, then removes the original and both
            // resized objects.
            String key = s3CdnRoot + "/" + useIcon.getDirectory() + useIcon.getFileName();
            s3.deleteObject(bucketName, key);
            s3.deleteObject(bucketName, key + "_L");
            s3.deleteObject(bucketName, key + "_S");
        } catch (Exception e) {
            LOG.error("ユーザーアイコンファイルの削除に失敗しました。" +
                    "[useIcon.userId=" + useIcon.getUserId() +  "]", e);
            return;
        } finally {
            s3.shutdown();
        }
    }

    @Override
    public String getUserIconURL(UserIcon useIcon, boolean large) {
        // Without a CDN the URL is path-style. For example, endPoint E, bucket B, root R,
        // directory h/user_icon/, name x.png and large give E/B/R/h/user_icon/x.png_L.
        if (StringUtil.isEmpty(cdnIconUrl)) {
            return endPoint + "/" + bucketName + "/" + s3CdnRoot + "/" + useIcon.getDirectory() + useIcon.getFileName() + (large? "_L": "_S");
        }
        // With a CDN, cdnIconUrl stands in for endpoint, bucket and key root together. The small
        // icon from the same example becomes C/h/user_icon/x.png_S.
        return cdnIconUrl + "/" + useIcon.getDirectory() + useIcon.getFileName() + (large? "_L": "_S");
    }

    @Override
    public Collection<Icon> storeProjectIcon(int spaceId, int projectId, List<File> iconFile) {
        return null;
    }

    @Override
    public Collection<Icon> storeSpaceIcon(int spaceId, List<File> iconFile) {
        return null;
    }

    /**
     * 作業実行用ディレクトリの作成<br>
     *
     * @return 作業ディレクトリ
     * @throws IOException
     *             ファイル作成に失敗した場合
     */
    private File createTmpDir() throws IOException {
        // Twenty-five random alphanumerics name the directory under
        // <java.io.tmpdir>/icon_s3_upload. An existing directory is reused as is; otherwise it and
        // any missing parents are created.
        String random = RandomStringUtils.randomAlphanumeric(25);
        Path tmpDir = Paths.get(System.getProperty("java.io.tmpdir"), "icon_s3_upload", random);

        if (tmpDir.toFile().exists()) {
            return tmpDir.toFile();
        }

        Path path = Files.createDirectories(tmpDir);
        return path.toFile();
    }

    /**
     * 作業ディレクトリへファイルのコピー<br>
     *
     * @return コピーしたファイルのリストを返す
     * @throws IOException
     *             ファイルのコピーに失敗した場合
     */
    protected List<File> copyFilesToUpload(UploadIconDto iconDto, File workDirectory, String fileName) throws IOException {
        List<File> files = new ArrayList<>();

        // These suffixes must match the ones deleteUserIcon and getUserIconURL append. Files.copy
        // without REPLACE_EXISTING throws if a target already exists.
        File thumbnailCopy = new File(workDirectory.getPath() + "/" + fileName + "_S");
        Files.copy(iconDto.geThumbnailFile().toPath(), thumbnailCopy.toPath());
        files.add(thumbnailCopy);

        File largeCopy = new File(workDirectory.getPath() + "/" + fileName + "_L");
        Files.copy(iconDto.getLargeFile().toPath(), largeCopy.toPath());
        files.add(largeCopy);

        File originalCopy = new File(workDirectory.getPath() + "/" + fileName);
        Files.copy(iconDto.getTmpFile().toPath(), originalCopy.toPath());
        files.add(originalCopy);

        return files;
    }


    /**
     * ユーザーアイコンの作業コピーを削除する。
     */
    protected void deleteCopyFiles(File workDirectory) {
        FileUtils.deleteQuietly(workDirectory);
    }

    /**
     * ユーザーアイコン格納先ディレクトリパスを生成する。
     *
     * @return ディレクトリパス
     */
    protected String createUserIconStoredDirPath(int spaceId) {
        // Integer.toBinaryString turns spaceId 5 into "101", and its MD5 hex becomes the
        // directory, so the result is <32 hex chars>/user_icon/. IconServiceImpl computes the same
        // hash for its S3 lookups.
        String spaceHash = DigestUtils.md5Hex(Integer.toBinaryString(spaceId));
        return spaceHash + "/user_icon/";
    }

    /**
     * 登録用ファイル名を作成。<br>
     * 現在のtimestamp＋乱数のmd5値を登録ファイル名とする。
     *
     * @param fileName
     * @return 登録用ファイル名
     */
    protected String createStoredName(String fileName) {
        // The upload's base name is dropped. For example, "cat.png" becomes <md5>.png, and a null
        // extension leaves the bare hash. Mixing the current time with a random double makes two
        // equal names unlikely.
        String hash = DigestUtils.md5Hex(Long.toString(System.currentTimeMillis()) + Double.toString(Math.random()));
        String ext = AttachmentUtil.getExtension(fileName);
        if(ext == null){
            return hash;
        }
        return hash + "." + ext;
    }

    protected AmazonS3Client createClient(){
        // Each operation creates its own client and shuts it down in its finally block.
        AmazonS3Client client = new AmazonS3Client();
        client.setEndpoint(endPoint);
        return client;
    }

    @Override
    public void provideObjectMetadata(File file, ObjectMetadata metadata) {

        // The content type is detected from the file's bytes rather than its name, because the _S
        // and _L copies have names ending in the suffix. An IOException becomes an unchecked
        // IllegalArgumentException, which surfaces from the upload.
        try (ImageInputStream input = ImageIO.createImageInputStream(file)) {
            metadata.setContentType(ImageUtils.getContentType(input));
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
        metadata.setContentLength(file.length());
        // Objects are public-read and cacheable, which the direct URLs returned by getUserIconURL
        // depend on.
        metadata.setCacheControl("public,max-age=" + String.valueOf(MAX_AGE));
        metadata.setHeader("x-amz-acl", "public-read");
        metadata.setHeader("x-amz-storage-class", StorageClass.Standard.toString());
    }
}
