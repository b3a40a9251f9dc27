/*
 * Struts-style action that shows and saves a project's theme: its icon, its header image and the
 * header's layout and background color. Request parameters fill the fields through the annotated
 * setters, and some of those setters normalise bad input. edit() loads the stored theme into the
 * fields so the form can show it. update() checks permissions and stores any uploaded icon or
 * header image, either through the injected S3 storage supports or through the two inner
 * UploadImageSupport subclasses that write to local directories. It then saves the project and its
 * theme.
 */
package jp.co.cyrera.backlog.webwork.theme;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Pattern;

import javax.imageio.stream.ImageInputStream;

import jp.co.cyrera.backlog.dto.UploadIconDto;
import jp.co.cyrera.backlog.entity.Project;
import jp.co.cyrera.backlog.entity.ProjectTheme;
import jp.co.cyrera.backlog.service.SpaceResourceLocatorService;
import jp.co.cyrera.backlog.support.S3StorageSupport;
import jp.co.cyrera.backlog.support.UploadImageSupport;
import jp.co.cyrera.backlog.support.upload.UploadImageException;
import jp.co.cyrera.backlog.util.IOUtil;
import jp.co.cyrera.backlog.util.ImageMagickUtil;
import jp.co.cyrera.backlog.webwork.BaseAction;
import jp.co.cyrera.backlog.webwork.ProjectAware;
import jp.co.cyrera.backlog.webwork.annotations.RequestParam;
import jp.co.cyrera.commons.image.ImageUtils;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;

public class EditTheme extends BaseAction implements ProjectAware {

    private static final long serialVersionUID = 8161998167358971924L;

    /** アップロードしたプロジェクトアイコンURLの接頭辞 */
    protected static final String PROJECT_ICON_URL = "ProjectIcon.action?iconId=";

    /** デフォルトプロジェクトアイコンのディレクトリ名 */
    protected static final String DEFAULT_ICON_URL = "project_icons/";

    /** デフォルトプロジェクトアイコンの拡張子 */
    protected static final String DEFAULT_ICON_FORMAT = ".png";

    /**
     * Gives the local directories for icons and header images, which the inner upload classes use.
     */
    private SpaceResourceLocatorService spaceResourceLocatorService;
    /**
     * Chooses the storage path in update(): when true, both uploads go through the S3 storage
     * supports; when false, the inner classes write them to local directories.
     */
    private boolean useS3Icon;

    public void setSpaceResourceLocatorService(SpaceResourceLocatorService spaceResourceLocatorService) {
        this.spaceResourceLocatorService = spaceResourceLocatorService;
    }

    public void setUseS3Icon(boolean useS3Icon) {
        this.useS3Icon = useS3Icon;
    }

    /**
     * Used only when useS3Icon is true; update() must call setImageInfo before store().
     */
    private S3StorageSupport projectIconS3StorageSupport;

    public void setProjectIconS3StorageSupport(S3StorageSupport projectIconS3StorageSupport) {
        this.projectIconS3StorageSupport = projectIconS3StorageSupport;
    }

    private S3StorageSupport projectHeaderImageS3StorageSupport;

    public void setProjectHeaderImageS3StorageSupport(S3StorageSupport projectHeaderImageS3StorageSupport) {
        this.projectHeaderImageS3StorageSupport = projectHeaderImageS3StorageSupport;
    }

    /**
     * プロジェクトアイコンサムネアイルの幅と高さ
     */
    private int defaultThumbnailSize = 60;
    /**
     * Width and height of the locally stored icon; the S3 icon path uses its own fixed size
     * instead.
     */
    public void setDefaultThumbnailSize(int defaultThumbnailSize) {
        this.defaultThumbnailSize = defaultThumbnailSize;
    }

    protected String projectKey;

    @RequestParam
    public void setProjectKey(String projectKey) {
        this.projectKey = projectKey;
    }

    public String getProjectKey() {
        return projectKey;
    }

    private Project project;

    @RequestParam
    public void setProject(Project project) {
        this.project = project;
    }

    /**
     * Lazily falls back to the session's current project when no project was bound from the
     * request.
     */
    @Override
    public Project getProject() {
        if (project == null) {
            project = getCurrentProject();
        }

        return project;
    }

    private String icon;

    @RequestParam
    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getIcon() {
        return icon;
    }

    private File img;

    public File getImg() {
        return img;
    }

    @RequestParam
    public void setImg(File img) {
        this.img = img;
    }

    String imgFileName;

    public String getImgFileName() {
        return imgFileName;
    }

    @RequestParam
    public void setImgFileName(String imgFileName) {
        this.imgFileName = imgFileName;
    }

    private Integer themeType;

    public Integer getThemeType() {
        return themeType;
    }

    @RequestParam
    public void setThemeType(Integer themeType) {
        this.themeType = themeType;
    }

    private boolean headerImage;

    public boolean isHeaderImage() {
        return headerImage;
    }

    @RequestParam
    public void setHeaderImage(boolean headerImage) {
        this.headerImage = headerImage;
    }

    private File headerImageFile;

    public File getHeaderImageFile() {
        return headerImageFile;
    }

    @RequestParam
    public void setHeaderImageFile(File headerImageFile) {
        this.headerImageFile = headerImageFile;
    }

    private String headerImageFileFileName;

    public String getHeaderImageFileFileName() {
        return headerImageFileFileName;

    }

    @RequestParam
    public void setHeaderImageFileFileName(String headerImageFileFileName) {
        this.headerImageFileFileName = headerImageFileFileName;
    }

    private boolean headerImageRepeat;

    public boolean isHeaderImageRepeat() {
        return headerImageRepeat;
    }

    @RequestParam
    public void setHeaderImageRepeat(boolean headerImageRepeat) {
        this.headerImageRepeat = headerImageRepeat;
    }

    private int headerImageAlign;

    public int getHeaderImageAlign() {
        return headerImageAlign;
    }

    @RequestParam
    public void setHeaderImageAlign(int headerImageAlign) {
        // For example, 3 or -1 becomes 0, so only 0, 1 and 2 ever reach the theme.
        if (headerImageAlign < 0 || 2 < headerImageAlign) {
            // 0以上2以下でなければ0とする
            headerImageAlign = 0;
        }
        this.headerImageAlign = headerImageAlign;
    }

    private boolean headerBackgroundColorUse;
    public boolean isHeaderBackgroundColorUse() {
        return headerBackgroundColorUse;
    }
    @RequestParam
    public void setHeaderBackgroundColorUse(boolean headerBackgroundColorUse) {
        this.headerBackgroundColorUse = headerBackgroundColorUse;
    }

    private static final Pattern HEX_COLOR_PATTERN = Pattern
            .compile("^#([A-Fa-f0-9]{6}|[A-Fa-f0-9]{3})$");
    private String headerBackgroundColor;

    public String getHeaderBackgroundColor() {
        return headerBackgroundColor;
    }

    @RequestParam
    public void setHeaderBackgroundColor(String headerBackgroundColor) {
        // Accepts "#abc" or "#A1B2C3"; "red" or "#abcd" is replaced by white.
        if (!HEX_COLOR_PATTERN.matcher(headerBackgroundColor).matches()) {
            // #RRGGBB形式,または#RGB形式でなければ白とする
            headerBackgroundColor = "#ffffff";
        }
        this.headerBackgroundColor = headerBackgroundColor;
    }

    private ProjectTheme projectTheme;

    public ProjectTheme getProjectTheme() {
        return projectTheme;
    }

    /**
     * Loads the project by key for display and returns "error.notfound" when the key is empty or
     * no project matches.
     */
    public String edit() throws Exception {
        if (projectKey == null || projectKey.isEmpty()) {
            return "error.notfound";
        }

        project = projectService.getProjectByKey(getCurrentSpace(), projectKey);

        if (project == null) {
            return "error.notfound";
        }

        if (!authorizationService.canEditProjectTheme(getLoginUser(), project)) {
            log.info("権限のないユーザがプロジェクトを編集しようとしました [project.id="
                            + project.getId() + ", user.id=" + getLoginUserId() + "]");
            // A user who may edit the project but not its theme is told they have not joined;
            // anyone else sees "not found", so the project's existence is not revealed.
            if (authorizationService.canEditProject(getLoginUser(), project.getId())) {
                return "error.notjoined";
            }
            return "error.notfound";
        }

        // Records this project as the current one, so later calls to getProject() without a bound
        // project resolve to it.
        setCurrentProjectId(project.getId());

        projectTheme = projectService.getProjectTheme(project.getId(), isNewUI());

        this.themeType = projectTheme.getThemeType();
        this.headerImage = projectTheme.isHeaderImage();
        this.headerImageRepeat = projectTheme.isHeaderImageRepeat();
        this.headerImageAlign = projectTheme.getHeaderImageAlign();

        // A null stored color means no header background color is used; the form still gets white
        // so its color field has a value.
        headerBackgroundColorUse = projectTheme.getHeaderBackgroundColor() != null;
        if (headerBackgroundColorUse) {
            headerBackgroundColor = projectTheme.getHeaderBackgroundColor();
        } else {
            headerBackgroundColor = "#ffffff";
        }

        return SUCCESS;
    }

    /**
     * Needs this.project to have been bound from the request with at least an id. The project is
     * reloaded from the service, and that fresh copy is the one modified and saved.
     */
    public String update() throws Exception {
        Project project = projectService.getProject(this.project.getId());

        if (project == null) {
            return "error.notfound";
        }

        if (!authorizationService.canEditProjectTheme(getLoginUser(), project)) {
            log.info("権限のないユーザがプロジェクトを更新しようとしました [project.id=" + project.getId()
                            + ", user.id=" + getLoginUserId() + "]");
            if (authorizationService.canEditProject(getLoginUser(), project.getId())) {
                return "error.notjoined";
            }
            return "error.notfound";
        }

        // "original" means a user-uploaded icon; any other non-blank value names one of the
        // default icons.
        if ("original".equals(icon)) {
            // アップロード未指定の場合は、処理しない
            if ((project.getIcon() == null || !project.getIcon().startsWith(PROJECT_ICON_URL))
                            && (img == null || img.length() == 0)) {
                // The rejection applies only when the project has no uploaded icon yet (its icon
                // does not start with PROJECT_ICON_URL) and the request carries no file or an
                // empty one.
                project.setIcon(project.getIcon());
                addActionError(getText("err.contentLength.zero"));
                return INPUT;
            }

            // Images are named by project id, so each new upload replaces the project's previous
            // image under the same name.
            String imageName = project.getId().toString();
            try {
                // setImageInfo must come before store(), because store() works from the
                // information set there.
                if (useS3Icon) {
                    projectIconS3StorageSupport.setImageInfo(getCurrentSpaceId(), img, imgFileName, imageName);
                    projectIconS3StorageSupport.store();
                } else {
                    new IconUploadImageSupport().uploadImage(img, imgFileName, imageName);
                }
            } catch (UploadImageException e) {
                project.setIcon(project.getIcon());
                addActionError(getText(e.getTextName()));
                return INPUT;
            }

            // For project id 42 this gives "ProjectIcon.action?iconId=42&t=" followed by a
            // 14-digit timestamp; the timestamp changes the URL on every upload, so a cached old
            // image is not reused.
            project.setIcon(PROJECT_ICON_URL + imageName + "&t=" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
        } else if (StringUtils.isNotBlank(icon) && icon.equals(FilenameUtils.getName(icon))) {
            // Reached only when icon is a bare file name with no directory part: "blue" becomes
            // "project_icons/blue.png", while "a/blue" fails the getName check and leaves the icon
            // unchanged.
            project.setIcon(DEFAULT_ICON_URL + icon + DEFAULT_ICON_FORMAT);
        }
        // The header-image flag comes from the form; the same validate, store and report-error
        // pattern as the icon applies here.
        if (isHeaderImage()) {
            // アップロード未指定の場合は、処理しない
            if (!projectService.getProjectTheme(project.getId(), isNewUI()).isHeaderImage()
                    && (getHeaderImageFile() == null || getHeaderImageFile().length() == 0)) {
                // Raised only when the theme had no header image before and no non-empty file was
                // sent; an existing header image lets the form keep it without a new upload.
                addActionError(getText("err.contentLength.zero.header"));
                return INPUT;
            }

            String imageName = project.getId().toString();
            try {
                if (useS3Icon) {
                    projectHeaderImageS3StorageSupport.setImageInfo(getCurrentSpaceId(), headerImageFile,
                            headerImageFileFileName, imageName);
                    projectHeaderImageS3StorageSupport.store();
                } else {
                    new HeaderImageUploadSupport().uploadImage(headerImageFile, headerImageFileFileName, imageName);
                }
            } catch (UploadImageException e) {
                // Upload error keys get a ".header" suffix so that header failures show their own
                // messages.
                addActionError(getText(e.getTextName() + ".header"));
                return INPUT;
            }
        }

        // Reloads the stored theme so that fields this form does not send keep their saved values.
        ProjectTheme projectTheme = projectService.getProjectTheme(project.getId(), isNewUI());
        projectTheme.setProjectId(project.getId());
        projectTheme.setThemeType(this.themeType);
        projectTheme.setHeaderImage(this.isHeaderImage());

        // Repeat and alignment change only when the header image is on; otherwise the previous
        // values stay stored.
        if (isHeaderImage()) {
            projectTheme.setHeaderImageRepeat(this.isHeaderImageRepeat());
            projectTheme.setHeaderImageAlign(this.getHeaderImageAlign());
        }

        if (isHeaderBackgroundColorUse()) {
            projectTheme.setHeaderBackgroundColor(getHeaderBackgroundColor());
        } else {
            // Storing null marks the color as unused, which edit() reads back as
            // headerBackgroundColorUse false.
            projectTheme.setHeaderBackgroundColor(null);
        }

        // The project is saved before the theme, and only after both image uploads succeeded; any
        // earlier error return leaves both unchanged.
        projectService.updateProject(project, getLoginUser());
        projectService.updateProjectTheme(projectTheme);
        setFlashMessage(getText("msg.editTheme.saved"));

        // Exposes the reloaded and updated project to the result view in place of the bound
        // request object.
        this.project = project;
        return SUCCESS;
    }

    // インナークラス
    private final class IconUploadImageSupport extends UploadImageSupport {

        /**
         * Before writing, deletes any existing files named after the image in the icon directory,
         * or creates the directory.
         */
        @Override
        protected boolean prepareDirectory(final String imageName) {
            File imageDir = getImageDir();
            return removeImageOrMkdir(imageDir, imageName);
        }

        /**
         * Resizes the upload to a defaultThumbnailSize square (60 by default) in the given format,
         * and writes it to "<icon dir>/<imageName>.<format>".
         */
        @Override
        protected UploadIconDto outputImage(final File file, final String imageName,
                final String formatName) throws IOException {
            FileOutputStream os = null;
            ImageInputStream iis = null;
            UploadIconDto iconDto = null;
            try {
                File destFile = new File(getImageDir().getAbsolutePath() + File.separator + imageName
                                        + "." + formatName);
                os = new FileOutputStream(destFile);
                iis = ImageUtils.createImageInputStream(file);

                // ImageMagick is used when it is available; otherwise the Java ImageUtils resize
                // is used with the same arguments.
                if (ImageMagickUtil.isAvailable()) {
                    ImageMagickUtil.resizeWithExtent(iis, os, defaultThumbnailSize, defaultThumbnailSize,
                                                     formatName, true, false, true);
                } else {
                    ImageUtils.resize(iis, os, defaultThumbnailSize, defaultThumbnailSize, formatName,
                                                    true, false, true);
                }
                // The resized file fills both of the first two slots, and the original upload is
                // passed as the third.
                iconDto = new UploadIconDto(destFile, destFile, file, formatName);
            } catch (IOException e) {
                // An "Unsupported Image Type" failure adds a form error. Every IOException is logged
                // and rethrown.
                log.warn(e, e);
                // This substring check is the only way an unsupported-format failure becomes a
                // form error; any other IOException is only logged before being rethrown.
                if (e.getMessage() != null && e.getMessage().indexOf("Unsupported Image Type") > -1) {
                    addActionError(getText("err.unsupported.image"));
                }
                throw e;
            } finally {
                // Both streams are closed on success and on failure, so no file handle is left
                // open on the destination.
                IOUtil.close(os);
                IOUtil.close(iis);
            }
            return iconDto;
        }

        @Override
        protected File getImageDir() {
            return spaceResourceLocatorService.getProjectIconDirectory(getCurrentSpaceId());
        }
    }

    // インナークラス
    private final class HeaderImageUploadSupport extends UploadImageSupport {

        /**
         * Works the same way as the icon version, but in the header image directory.
         */
        @Override
        protected boolean prepareDirectory(final String imageName) {
            File imageDir = getImageDir();
            return removeImageOrMkdir(imageDir, imageName);
        }

        /**
         * Copies the upload unchanged, with no resizing, to "<header dir>/<imageName>.<format>".
         */
        @Override
        protected UploadIconDto outputImage(final File file, final String imageName,
                final String formatName) throws IOException {
            FileOutputStream os = null;
            UploadIconDto iconDto = null;
            try {
                File destFile = new File(getImageDir().getAbsolutePath() + File.separator + imageName
                                        + "." + formatName);
                FileUtils.copyFile(file, destFile);
                iconDto = new UploadIconDto(destFile, destFile, file, formatName);
            } catch (IOException e) {
                // Same rule as for the icon, here with the header error key.
                log.warn(e, e);
                if (e.getMessage() != null && e.getMessage().indexOf("Unsupported Image Type") > -1) {
                    addActionError(getText("err.unsupported.image.header"));
                }
                throw e;
            } finally {
                IOUtil.close(os);
            }
            return iconDto;
        }

        @Override
        protected File getImageDir() {
            return spaceResourceLocatorService.getProjectHeaderImageDirectory(getCurrentSpaceId());
        }
    }

    /**
     * Returns false only when the directory is missing and cannot be created; a failed delete is
     * just logged, and true is still returned.
     */
    private boolean removeImageOrMkdir(File dir, final String imageName) {
        if (dir.exists()) {
            // listFiles is called only for its filter's side effect of deleting matching files,
            // and its result is discarded.
            dir.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(final File file, final String name) {
                    // Matches any extension. With imageName "42", both "42.png" and "42.JPG" are
                    // deleted, because the name is lowercased first, but "420.png" is not.
                    if (name.toLowerCase().startsWith(imageName + ".")) {
                        if (!new File(file.getAbsolutePath() + File.separator + name).delete()) {
                            log.info("存在する画像ファイルが削除できませんでした [image path="
                                            + file.getAbsolutePath() + File.separator + name
                                            + ", imageName=" + imageName + "]");
                        }
                    }
                    return name.toLowerCase().startsWith(imageName + ".");
                }
            });
        } else {
            // mkdirs also creates missing parent directories.
            if (!dir.mkdirs()) {
                return false;
            }
        }
        return true;
    }
}
