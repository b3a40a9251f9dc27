/*
 * Serves one image per request for a servlet action, read either from a local directory or from
 * Amazon S3, chosen by the useS3Icon flag. Subclasses supply the image name, directories,
 * placeholder paths, permission check, cache lifetime and a prepare hook, and image() calls
 * prepare first. Both loaders share needResponseAsFile, which answers 304 for unchanged images,
 * redirects users without permission and sets the cache headers. A loaded image is left in img
 * with its contentType; in every other case the browser is redirected to a placeholder image.
 */
package jp.co.cyrera.backlog.webwork;

import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.opensymphony.webwork.ServletActionContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.stream.ImageInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.service.SpaceResourceLocatorService;
import jp.co.cyrera.backlog.support.S3DownloadSupport;
import jp.co.cyrera.backlog.util.IOUtil;
import jp.co.cyrera.backlog.util.ServletUtil;
import jp.co.cyrera.backlog.webwork.annotations.RequestParam;
import jp.co.cyrera.commons.image.ImageRuntimeException;
import jp.co.cyrera.commons.image.ImageUtils;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AbstractLoadImageAction extends BaseAction {

  /**
   * The logger name is a fixed string, so every subclass logs under the same category.
   */
  protected static final Log log = LogFactory.getLog("AbstractLoadImageAction");

  private static final long serialVersionUID = 406612196185973034L;
  protected static final String SEP = File.separator;
  /** キャッシュ有効時間デフォルト値 1year */
  protected static final long DEFAULT_MAX_AGE = 31536000; // 1year

  protected abstract String getImageName();

  protected abstract String getNullImagePath();

  /**
   * 利用権限がない場合に表示される画像パスを返す。 未設定の場合はgetNullImagePath()を返す
   */
  protected String getUnreadableImagePath() {
    return getNullImagePath();
  }

  /**
   * 画像を表示できるか否か。
   * 
   * @param loginUser
   * @param imageName
   */
  protected abstract boolean canLoadImage(User loginUser, String imageName);

  protected abstract boolean shouldShowDefault();

  /**
   * A positive value is sent as Cache-Control max-age in seconds; zero or negative sends no-cache.
   */
  protected abstract long getMaxAge();

  protected abstract File getImageDirectory();

  /**
   * スペース毎のイメージファイルを保存するディレクトリ(AWSS3上の場所を指定) オーバーライドしてAWSS3上の場所を指定
   */
  protected abstract String getS3DirectoryKey(String spaceHash);

  /**
   * Runs at the start of image(), before any other hook, so it can set up state that the other
   * hooks read.
   */
  protected abstract void prepare();

  protected SpaceResourceLocatorService spaceResourceLocatorService;

  public void setSpaceResourceLocatorService(
      SpaceResourceLocatorService spaceResourceLocatorService) {
    this.spaceResourceLocatorService = spaceResourceLocatorService;
  }

  private S3DownloadSupport s3DownloadSupport;

  public void setS3DownloadSupport(S3DownloadSupport s3DownloadSupport) {
    this.s3DownloadSupport = s3DownloadSupport;
  }

  /**
   * AWSS3から画像を取得するかどうかのフラグ
   */
  private boolean useS3Icon;

  public void setUseS3Icon(boolean useS3Icon) {
    this.useS3Icon = useS3Icon;
  }

  /**
   * Holds the open image stream once loading succeeds; if it is still null after loading, the
   * request is redirected to the null image.
   */
  private InputStream img;

  public InputStream getImg() {
    return img;
  }

  @RequestParam
  public void setImg(InputStream img) {
    this.img = img;
  }


  /**
   * Stays "gif" unless type detection on a local file or the S3 object metadata replaces it.
   */
  private String contentType = "gif";

  public String getContentType() {
    return contentType;
  }

  @RequestParam
  public void setContentType(String contentType) {
    this.contentType = contentType;
  }

  /**
   * 画像取得エントリポイント。 useS3IconによりS3から画像を取得するか、ローカルの画像ディレクトリから画像ファイルを取得し、後続の処理をする。
   * 画像ファイルをWebWorkの出力パス上に配備する必要はない。
   */
  public String image() throws Exception {

    HttpServletRequest request = ServletActionContext.getRequest();
    HttpServletResponse response = ServletActionContext.getResponse();

    prepare();

    if (useS3Icon) {

      // S3から画像を取得
      if (responseImageFromS3(request, response)) {
        return "success";
      }

    } else {

      // 前方一致で画像ファイルを取得
      if (responseImageFromLocal(request, response)) {
        return "success";
      }

    }
    // "none" means the response is already complete: a 304 status or a redirect has been written.
    return "none";
  }

  /**
   * 画像ファイル取得処理。 画像が存在する場合、そのストリームをInputStreamとして保持した後、共通処理へ返す。
   * 指定画像と同じ名前が付いていれば、前方一致で取得する。
   * 
   * @param request
   * @param response
   * @return 画像を返さない場合はfalseが返る
   * @throws Exception
   */
  private boolean responseImageFromLocal(final HttpServletRequest request,
      final HttpServletResponse response) throws Exception {

    log.debug("[LOCAL-IMAGE]response start");

    // 画像表示を行わない場合はnoimage
    if (shouldShowDefault()) {

      log.debug("[LOCAL-IMAGE] this space set default image. :space id:" + getCurrentSpaceId());

    } else {

      File iconsDir = getImageDirectory();
      if (iconsDir == null || !iconsDir.exists()) {
        log.error("[LOCAL-IMAGE] image directory not found.");
      } else {

        File[] files = iconsDir.listFiles(new FilenameFilter() {
          @Override
          public boolean accept(File dir, String name) {

            // Matches the lowercased file name against getImageName() plus a dot. For example,
            // "abc" matches "abc.png" but not "abcd.png"; getImageName() itself is not lowercased.
            return name.toLowerCase().startsWith(getImageName() + ".");
          }
        });

        if (files != null && files.length > 0) {

          long ifModifiedSince = request.getDateHeader("If-Modified-Since");
          log.debug("[LOCAL-IMAGE]lastModified [" + files[0].lastModified() + "]");
          // Drops the milliseconds because HTTP dates have whole-second precision. For example,
          // 1700000000123 becomes 1700000000000, so it can equal the value the browser sends back.
          long lastModified = (files[0].lastModified() / 1000) * 1000;
          // False means a 304 or a permission redirect has already been written, so nothing more
          // is sent.
          if (!needResponseAsFile(request, response, ifModifiedSince, lastModified))
            return false;

          // The stream opens before type detection. If detection throws, it is closed and set to
          // null, which leads to the null-image redirect below.
          img = new FileInputStream(files[0]);
          ImageInputStream iis = null;
          try {
            log.debug("[LOCAL-IMAGE]load image path [" + files[0].getAbsolutePath() + "]");
            iis = ImageUtils.createImageInputStream(files[0]);
            contentType = ImageUtils.getContentType(iis);
          } catch (ImageRuntimeException e) {
            log.warn(e, e);
            img.close();
            img = null;
          } finally {
            // Only the detection stream is closed; img stays open so the response can read it.
            IOUtil.close(iis);
          }

        } else {

          log.warn("[LOCAL-IMAGE] image file not found.");

        }
      }

    }

    // Reached after the default-image case, a missing directory, no matching file, or failed type
    // detection.
    if (img == null) {
      response.sendRedirect(ServletUtil.getBaseUrl(request) + getNullImagePath());
      return false;
    }
    log.info("[LOCAL-IMAGE] load from local.");

    return true;

  }

  /**
   * S3画像ファイル取得処理。 S3指定Keyのオブジェクトが存在する場合、そのストリームをInputStreamとして保持した後、共通処理へ返す。
   * 各スペースのディレクトリ直下にS3Keyのprefixと一致するオブジェクトが存在すれば取得する。
   * 
   * @param request
   * @param response
   * @return 画像を返さない場合はfalseが返る
   * @throws Exception
   */
  private boolean responseImageFromS3(HttpServletRequest request, HttpServletResponse response)
      throws Exception {

    log.debug("[S3-IMAGE]response start");

    // 画像表示を行わない場合はnoimage
    if (shouldShowDefault()) {

      log.debug("[S3-IMAGE] this space set default image. :space id:" + getCurrentSpaceId());

    } else {

      /** AWSS3Objectを設定 */
      S3Object obj;

      // Hashes the space id's binary digits. For example, id 5 gives md5Hex("101"), which becomes
      // the per-space folder in the key.
      String spaceHash = DigestUtils.md5Hex(Integer.toBinaryString(getCurrentSpaceId()));
      // The trailing dot makes this a prefix that matches the image name with any extension.
      String key = getS3DirectoryKey(spaceHash) + "/" + getImageName() + ".";

      // A null result means no object matched the prefix, and the request falls through to the
      // null-image redirect.
      S3ObjectSummary summary = s3DownloadSupport.getLatestS3ObjectSummary(key);

      if (summary != null) {

        long ifModifiedSince = request.getDateHeader("If-Modified-Since");
        log.debug("[S3-IMAGE]lastModified [" + summary.getLastModified().getTime() + "]");
        // ミリ秒を切り捨てて秒単位にする
        long lastModified = (summary.getLastModified().getTime() / 1000) * 1000;
        if (!needResponseAsFile(request, response, ifModifiedSince, lastModified))
          return false;

        log.debug("[S3-IMAGE]load image s3 key [" + summary.getKey() + "]");
        obj = s3DownloadSupport.getS3Object(summary);

        img = obj.getObjectContent();
        // The content type is taken from the stored object metadata rather than detected from the
        // bytes.
        contentType = obj.getObjectMetadata().getContentType();

      } else {

        log.warn("[S3-IMAGE] image file not found. key:" + key + " :space id:"
            + getCurrentSpaceId());

      }

    }

    if (img == null) {
      response.sendRedirect(ServletUtil.getBaseUrl(request) + getNullImagePath());
      return false;
    }
    log.info("[S3-IMAGE] load from s3.");

    return true;

  }


  /**
   * HTTPヘッダーを設定し、304を返すか否かを判定する。
   * 
   * @param request
   * @param response
   * @param ifModifiedSince If-Modified-Sinceヘッダの値(ミリ秒)
   * @param imageLastModified 画像の最終更新タイムスタンプ(ミリ秒)
   * @return レスポンスとして画像を返すか否か true:返す false:返さない
   * @throws IOException
   */
  private boolean needResponseAsFile(final HttpServletRequest request,
      final HttpServletResponse response, long ifModifiedSince, long imageLastModified)
      throws IOException {

    // getDateHeader returns -1 when the header is absent, so the positive check sends such
    // requests to the full-response path.
    if (ifModifiedSince > 0 && ifModifiedSince >= imageLastModified) {
      if (log.isDebugEnabled())
        log.debug("If-Modified-Since" + "ヘッダより304を返しました [If-Modified-Since="
            + ifModifiedSince + ", lastModified=" + imageLastModified + "]");

      response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
      return false;

    } else {

      if (log.isDebugEnabled())
        log.debug("画像が更新されています [If-Modified-Since=" + ifModifiedSince + ", lastModified="
            + imageLastModified + "]");

      // The permission check runs only when the image would actually be sent, so a 304 answer
      // skips it.
      if (!canLoadImage(getLoginUser(), getImageName())) {
        log.info("権限のない画像を表示しようとしました [user=" + getLoginUser() + ", imageName="
            + getImageName() + "]");
        response.sendRedirect(ServletUtil.getBaseUrl(request) + getUnreadableImagePath());
        return false;
      }

      // The truncated timestamp is sent so that the next If-Modified-Since can equal it and
      // produce a 304.
      response.addDateHeader("Last-Modified", imageLastModified);

      final long maxAge = getMaxAge();
      if (maxAge > 0L) {
        response.setHeader("Cache-Control", "max-age=" + Long.toString(maxAge));
      } else {
        response.setHeader("Cache-Control", "no-cache");
      }

      return true;

    }

  }

}
