/*
 * Resolves user icons both as file paths on disk and as URLs. Bundled icons live under the web
 * application's /icons directory and are found through the servlet context. An icon value is
 * routed by its prefix to that tree, to an uploaded original, or to an account icon that is
 * downloaded once and cached on disk. An uploaded original is kept either locally or in S3, as
 * chosen by useS3Icon. updateLocalUserIcon produces the UploadIconDto that updateStorageUserIcon
 * takes. updateStorageUserIcon stores it through IconStorage and records the location with
 * UserIconDao.
 */
package jp.co.cyrera.backlog.service.icon.impl;

import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.S3ObjectSummary;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import javax.servlet.ServletContext;

import jp.co.cyrera.backlog.BacklogRuntimeException;
import jp.co.cyrera.backlog.dao.UserIconDao;
import jp.co.cyrera.backlog.dto.UploadIconDto;
import jp.co.cyrera.backlog.entity.Icon;
import jp.co.cyrera.backlog.entity.CyreraAccount;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.entity.UserIcon;
import jp.co.cyrera.backlog.service.SpaceResourceLocatorService;
import jp.co.cyrera.backlog.service.account.CyreraAccountService;
import jp.co.cyrera.backlog.service.icon.IconService;
import jp.co.cyrera.backlog.service.icon.IconStorage;
import jp.co.cyrera.backlog.service.impl.BaseService;
import jp.co.cyrera.backlog.support.S3DownloadSupport;
import jp.co.cyrera.backlog.support.UploadUserIconImageSupport;
import jp.co.cyrera.backlog.support.account.CyreraAccountSupport;
import jp.co.cyrera.backlog.util.UserIconUtil;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.math.RandomUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.seasar.framework.container.factory.SingletonS2ContainerFactory;

public class IconServiceImpl extends BaseService implements IconService {

    private Log log = LogFactory.getLog("S3StorageSupport");

    /**
     * Placeholder image, relative to the web application root, used when a user's original icon or
     * account is not found.
     */
    private static final String NULL_USER_ICON_PATH = "images/null-20.gif";

    /**
     * Candidates for getDefault. The list must hold at least one entry.
     */
    private List<String> defaultIconPath;

    private IconStorage iconStorage;

    private UserIconDao userIconDao;

    private SpaceResourceLocatorService spaceResourceLocatorService;

    private CyreraAccountService cyreraAccountService;

    protected CyreraAccountSupport cyreraAccountSupport;

    private S3DownloadSupport s3DownloadSupport;

    /**
     * Chooses between the S3 branch and the local-directory branch of getUserOriginalIconPath.
     */
    private boolean useS3Icon;

    public void setDefaultIconPath(List<String> defaultIconPath) {
        this.defaultIconPath = defaultIconPath;
    }

    public void setIconStorage(IconStorage iconStorage) {
        this.iconStorage = iconStorage;
    }

    public void setUserIconDao(UserIconDao userIconDao) {
        this.userIconDao = userIconDao;
    }

    public void setSpaceResourceLocatorService(SpaceResourceLocatorService spaceResourceLocatorService) {
        this.spaceResourceLocatorService = spaceResourceLocatorService;
    }

    public void setCyreraAccountService(CyreraAccountService cyreraAccountService) {
        this.cyreraAccountService = cyreraAccountService;
    }

    public void setCyreraAccountSupport(CyreraAccountSupport cyreraAccountSupport) {
        this.cyreraAccountSupport = cyreraAccountSupport;
    }

    public void setS3DownloadSupport(S3DownloadSupport s3DownloadSupport) {
        this.s3DownloadSupport = s3DownloadSupport;
    }

    public void setUseS3Icon(boolean useS3Icon) {
        this.useS3Icon = useS3Icon;
    }

    @Override
    public List<Icon> findByPattern(String pattern) {
        ServletContext servletContext = this.getServletContext();
        // Resolves the bundled icon directory on disk. A percent-encoded "@" ("%40") in the real
        // path is turned back into "@".
        final String iconPath = servletContext.getRealPath("/icons").replace("%40", "@");
        File iconDir = new File(iconPath);
        File[] files = iconDir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                if (file.isDirectory()) {
                    return false;
                }

                String name = file.getName();
                // Hidden files are skipped. Matching is a case-sensitive substring test, so an
                // empty pattern returns every icon.
                return !name.startsWith(".") && name.indexOf(pattern) != -1;
            }
        });

        return makeIconList(files);
    }

    @Override
    public boolean exists(String name) {
        // The name is taken relative to the web application root, for example "icons/a.png" as
        // produced by findByPattern. A path the container cannot translate counts as absent.
        String path = getRealPath(name);
        if (path == null) {
            return false;
        }

        File file = new File(path);
        return file.exists();
    }

    @Override
    public Icon getDefault() {
        Icon icon = new Icon();
        int size = defaultIconPath.size();
        // nextInt(size) picks an index in 0..size-1, so successive calls may return different
        // defaults. An empty list makes it throw.
        icon.setName(defaultIconPath.get(RandomUtils.nextInt(size)));

        return icon;
    }

    @Override
    public String getRealPath(String userIcon, boolean large, int spaceId, int userId, String dir) {
        // Any value that matches neither prefix, including Cyrera account icons, falls through to
        // the account branch.
        if(userIcon.startsWith("icons/")){
            return getBacklogIconPath(userIcon, large);
        }else if(userIcon.startsWith("UserIcon")){
            // When the lookup finds nothing, the placeholder is returned in the requested size
            // through getBacklogIconPath.
            String originalIconPath = getUserOriginalIconPath(large, spaceId, userId);
            if(originalIconPath == null){
                return getBacklogIconPath(NULL_USER_ICON_PATH, large);
            }
            return originalIconPath;
        }else{
            return getCyreraAccountIconPath(large, userId, dir);
        }
    }

    @Override
    public String getBacklogIconPath(String userIcon, boolean large) {
        if(large){
            // For large, UserIconUtil maps the name to its big-icon variant before resolving.
            // Either way the result is null when the container cannot map the path.
            return getRealPath(UserIconUtil.getBigIconPath(userIcon));
        }else{
            return getRealPath(userIcon);
        }
    }

    @Override
    public String getUserIconUrl(User user, boolean large){
        // Account icons are served from the account URL and bypass UserIconDao and IconStorage.
        if(user.getIcon().startsWith("CyreraAccountIcon")){
            CyreraAccount cyreraAccount = cyreraAccountService.findByUserId(user.getId());
            return  buildCyreraAccountIconURL(cyreraAccount.getCyreraId(), large);
        }else{
            UserIcon userIcon = this.userIconDao.get(user.getId());
            // A missing icon record yields null, so callers need their own fallback.
            if(userIcon == null){
                return null;
            }

            if (user != null && user.getUpdated() != null && userIcon.getUpdated() != null) {
                if(log.isDebugEnabled()) {
                    log.debug("[S3-IMAGE]user id:" + user.getId() + " space id:" + user.getSpaceId());
                    log.debug("[S3-IMAGE]mail user update date:" + user.getUpdated());
                    log.debug("[S3-IMAGE]mail user icon update date:" + userIcon.getUpdated());
                }
                // A user row updated later than its icon record also yields null. Only when the
                // icon record is as new or newer is the storage URL returned.
                if (user.getUpdated().after(userIcon.getUpdated())) {
                    if(log.isDebugEnabled()) {
                        log.debug("[S3-IMAGE]mail icon update");
                    }
                    return null;
                }
            }
            return this.iconStorage.getUserIconURL(userIcon, large);
        }
    }

    @Override
    public UploadIconDto updateLocalUserIcon(File iconFile, String iconFileName, int spaceId, int userId) throws Exception {
        String imageName = Integer.toString(userId);
        // The image is named after the user id, for example 42 for user 42, inside the space's
        // user icon directory. UploadUserIconImageSupport writes it and returns the DTO.
        return new UploadUserIconImageSupport(this.spaceResourceLocatorService.getUserIconDirectory(spaceId)).uploadImage(iconFile, iconFileName, imageName);
    }

    @Override
    public UserIcon updateStorageUserIcon(UploadIconDto iconDto, int spaceId, int userId) throws Exception{
        // The old row is read first so it can be updated in place. If storeUserIcon throws, the
        // database is left unchanged.
        UserIcon oldIcon = this.userIconDao.get(userId);
        UserIcon userIcon = this.iconStorage.storeUserIcon(iconDto, spaceId, userId);
        if(oldIcon != null){
            // Only the location and size are copied onto the existing row, which keeps its other
            // columns while pointing at the new objects.
            oldIcon.setDirectory(userIcon.getDirectory());
            oldIcon.setFileName(userIcon.getFileName());
            oldIcon.setWidth(userIcon.getWidth());
            oldIcon.setHeight(userIcon.getHeight());
            this.userIconDao.update(oldIcon);
        }else{
            this.userIconDao.insert(userIcon);
        }
        return userIcon;

    }

    @SuppressWarnings("resource")
    private String getUserOriginalIconPath(boolean large, int spaceId, int userId) {
        if(this.useS3Icon){
            // Same space hash as IconS3Storage's user icon directory: the MD5 hex of the space id
            // written in binary.
            String spaceHash = DigestUtils.md5Hex(Integer.toBinaryString(spaceId));
            String prefix = null;
            if(large){
                // The trailing dot makes the match exact: for user 4 the prefix ends in "/4.", so
                // it does not match "42.png". Large originals sit under a 100/ sub-key.
                prefix = this.spaceResourceLocatorService.getUserIconS3Key(spaceHash) + "/100/" + userId +  ".";
            }else{
                prefix = this.spaceResourceLocatorService.getUserIconS3Key(spaceHash) + "/" + userId +  ".";
            }

            log.debug("[S3-IMAGE][IconServiceImpl#getUserOriginalIconPath] use s3 image. spaceId:" + spaceId + " prefix:" + prefix);

            // S3DownloadSupport picks one summary under the prefix. A null result means nothing is
            // stored there.
            S3ObjectSummary s3ObjectSummary = this.s3DownloadSupport.getLatestS3ObjectSummary(prefix);
            if(s3ObjectSummary == null){
                log.warn("[S3-IMAGE][IconServiceImpl#getUserOriginalIconPath]オリジナルアイコンがありません。spaceId:" + spaceId + " userId:" + userId + " prefix:" + prefix);
                return null;
            }
            S3Object obj = this.s3DownloadSupport.getS3Object(s3ObjectSummary);

            // The object is written into the space's temp directory as <userId>. The caller gets a
            // local file path in both branches, never a URL.
            String path = this.spaceResourceLocatorService.getTempDirectory(spaceHash).getAbsolutePath() + "/" + userId;
            File iconFile = this.s3DownloadSupport.getFile(obj, path);
            return iconFile.getAbsolutePath();
        }else{
            File file = this.spaceResourceLocatorService.getUserIconDirectory(spaceId);
            String filePath = file.getPath() + "/";
            if (large) {
                filePath+= "100/";
            }

            log.debug("[LOCAL-IMAGE][IconServiceImpl#getUserOriginalIconPath] use local image. spaceId:" + spaceId + " filePath:" + filePath);

            // Names are listed from the base directory even for large. The first match's name is
            // then looked for under filePath, which adds 100/ for large. For example, if the base
            // holds 42.png, large checks .../100/42.png and returns null if that file is absent.
            // listFiles has no defined order.
            File[] iconFile = file.listFiles(getFileExtensionFilter(userId));

            if(iconFile == null || iconFile.length == 0){
                log.warn("[LOCAL-IMAGE][IconServiceImpl#getUserOriginalIconPath]オリジナルアイコンがありません。spaceId:" + spaceId + " userId:" + userId + " filePath:" + filePath);
                return null;
            }

            File largeFile = new File(filePath + iconFile[0].getName());
            if (largeFile.exists()) {
                return filePath + iconFile[0].getName();
            }
            return null;
        }
    }

    private FilenameFilter getFileExtensionFilter(final int userId) {
        // For example, userId 42 gives "42.", which accepts "42.png" but not "420.png".
        final String userIdStr = String.valueOf(userId) + ".";
        return new FilenameFilter() {
            @Override
            public boolean accept(File file, String name) {
                return name.startsWith(userIdStr);
            }
        };
    }

    /**
     * Cached as <dir>/cyreraAccount/[100/]<userId>.png and downloaded the first time it is missing.
     */
    private String getCyreraAccountIconPath(boolean large, Integer userId, String dir) {
        CyreraAccount cyreraAccount = this.cyreraAccountService.findByUserId(userId);

        if (cyreraAccount != null) {
            // With an account, the file is cached per user and size under dir, so each size is
            // downloaded only once.
            String accountDir = dir + "/cyreraAccount/";
            if (large) {
                accountDir = dir + "/cyreraAccount/100/";
            }
            File icon = new File(accountDir + userId + ".png");
            if (icon.exists()) {
                return icon.getPath();
            } else {
                // The first request for a size downloads the file synchronously from the account
                // icon URL; later requests reuse it.
                String url = buildCyreraAccountIconURL(cyreraAccount.getCyreraId(), large);
                return saveCyreraAccountIcon(url, icon);
            }
        }else{
            // Without an account, the small placeholder is returned whatever large is.
            return getRealPath(NULL_USER_ICON_PATH);
        }
    }

    private String buildCyreraAccountIconURL(String cyreraId, boolean large){
        if (large) {
            return cyreraAccountSupport.buildIconURL(cyreraId, "large");
        } else {
            return cyreraAccountSupport.buildIconURL(cyreraId);
        }
    }

    private String saveCyreraAccountIcon(String urlStr, File icon) {
        // Creates the cache directory, for example .../cyreraAccount/100/, if it does not exist
        // yet.
        File file = new File(icon.getParent());
        file.mkdirs();

        URL url = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            url = new URL(urlStr);
            in = url.openStream();
            out = new FileOutputStream(icon.getPath());

            byte[] buf = new byte[1024];
            int len = 0;
            // Copies in 1024-byte chunks until read returns -1 at the end of the stream.
            while((len = in.read(buf)) > 0){
                out.write(buf, 0, len);
            }
            out.flush();
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            // On failure the output is closed first so the partial file can be deleted, and the
            // error then surfaces as BacklogRuntimeException. Closing it again in finally does
            // nothing.
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException ioe) {
                log.error(ioe.getMessage(), ioe);
            }
            icon.delete();
            throw new BacklogRuntimeException("ヌーラボアカウント画像の保存に失敗しました。");
        }finally {
            try {
                if (out != null) {
                    out.close();
                }
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                log.error(e.getMessage(), e);
            }
        }
        return icon.getPath();
    }

    private String getRealPath(String iconPath) {
        ServletContext servletContext = this.getServletContext();
        // ServletContext.getRealPath returns null when the container cannot map the path to the
        // filesystem. The same %40 decoding as in findByPattern is applied.
        String realPath = servletContext.getRealPath("/" + iconPath);
        if (realPath == null) {
            return null;
        }
        return realPath.replace("%40", "@");
    }

    private ServletContext getServletContext() {
        // Fetched from the Seasar S2 singleton container, which must already be initialized.
        return SingletonS2ContainerFactory.getContainer().getServletContext();
    }

    private final List<Icon> makeIconList(File[] files) {
        List<Icon> icons = new LinkedList<Icon>();

        for (int i = 0; i < files.length; i++) {
            File file = files[i];
            icons.add(makeIcon(file));
        }

        // Sorted by full name with String.compareTo, which is case-sensitive: "icons/B.png" comes
        // before "icons/a.png".
        Collections.sort(icons, new Comparator<Icon>() {
            @Override
            public int compare(Icon o1, Icon o2) {
                return o1.getName().compareTo(o2.getName());
            }
        });

        return icons;
    }

    private final Icon makeIcon(File file) {
        Icon icon = new Icon();
        // The "icons/" prefix is what getRealPath checks to treat a value as a bundled icon, and
        // it is also the path under the web root.
        icon.setName("icons/" + file.getName());
        return icon;
    }


}
