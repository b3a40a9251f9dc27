/*
 * Backs the space settings page. execute loads the current space into the form and derives its
 * base URL. update copies the submitted name, base URL, icon flag, text formatting rule, owner and
 * Cyrera Account use onto the stored space and saves it. Both first check that the login user may
 * edit the space, and answer "error.notfound" if not. An icon upload goes either to
 * S3StorageSupport or, through the inner upload support, to a local directory, where it is resized
 * to at most maxWidthHeight pixels per side; getAdminUsers lists the admin users, the only role
 * update accepts as a new owner.
 */
package jp.co.cyrera.backlog.webwork.space;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.stream.ImageInputStream;

import jp.co.cyrera.account.client.core.CyreraAccountException;
import jp.co.cyrera.backlog.dto.UploadIconDto;
import jp.co.cyrera.backlog.entity.Licence;
import jp.co.cyrera.backlog.entity.Space;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.service.SpaceResourceLocatorService;
import jp.co.cyrera.backlog.service.UserService;
import jp.co.cyrera.backlog.service.WikiService;
import jp.co.cyrera.backlog.service.account.CyreraAccountService;
import jp.co.cyrera.backlog.support.S3StorageSupport;
import jp.co.cyrera.backlog.support.UploadImageSupport;
import jp.co.cyrera.backlog.support.upload.UploadImageException;
import jp.co.cyrera.backlog.util.IOUtil;
import jp.co.cyrera.backlog.util.ImageMagickUtil;
import jp.co.cyrera.backlog.util.ServletUtil;
import jp.co.cyrera.backlog.webwork.BaseAction;
import jp.co.cyrera.backlog.webwork.annotations.RequestParam;
import jp.co.cyrera.backlog.webwork.tracking.SpaceActionMixin;
import jp.co.cyrera.commons.image.ImageUtils;

public class EditSpace extends BaseAction implements SpaceActionMixin {

    private static final long serialVersionUID = 6890605922371992320L;

    private UserService userService;

    private SpaceResourceLocatorService spaceResourceLocatorService;

    private WikiService wikiService;

    private CyreraAccountService cyreraAccountService;

    /**
     * Chooses the icon store in update: true sends the upload to s3StorageSupport, false writes it
     * locally through SpaceImageUploadSupport.
     */
    private boolean useS3Icon;

    private S3StorageSupport s3StorageSupport;

    public void setUserService(UserService userService) {
        this.userService = userService;
    }

    public void setSpaceResourceLocatorService(SpaceResourceLocatorService spaceResourceLocatorService) {
        this.spaceResourceLocatorService = spaceResourceLocatorService;
    }

    public void setWikiService(WikiService wikiService) {
        this.wikiService = wikiService;
    }

    public void setCyreraAccountService(CyreraAccountService cyreraAccountService) {
        this.cyreraAccountService = cyreraAccountService;
    }

    public void setUseS3Icon(boolean useS3Icon) {
        this.useS3Icon = useS3Icon;
    }

    public void setS3StorageSupport(S3StorageSupport s3StorageSupport) {
        this.s3StorageSupport = s3StorageSupport;
    }

    /**
     * Limit in pixels on both width and height of a locally stored icon; 60 unless
     * setMaxWidthHeight changes it.
     */
    private int maxWidthHeight = 60;

    /**
     * During update this holds the submitted form values; after execute loads the space or update
     * saves it, it holds the stored space.
     */
    private Space space;

    private String baseUrl;

    /**
     * Uploaded icon file, passed together with imgFileName to whichever store update chooses.
     */
    private File img;

    String imgFileName;

    /**
     * Cache filled on the first getAdminUsers call.
     */
    private List<User> adminUsers;

    public void setMaxWidthHeight(int maxWidthHeight) {
        this.maxWidthHeight = maxWidthHeight;
    }

    public Space getSpace() {
        return space;
    }

    @RequestParam
    public void setSpace(Space space) {
        this.space = space;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    @RequestParam
    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public File getImg() {
        return img;
    }

    @RequestParam
    public void setImg(File img) {
        this.img = img;
    }

    public String getImgFileName() {
        return imgFileName;
    }

    @RequestParam
    public void setImgFileName(String imgFileName) {
        this.imgFileName = imgFileName;
    }

    /**
     * Prepares the edit form. The space is reloaded by id, and a missing text formatting rule is
     * replaced by the empty one from wikiService, so the form always has a rule to show.
     */
    public String execute() throws Exception {
        if (!authorizationService.canEditSpace(getLoginUser(), getCurrentSpace())) {
            log.info("権限のないユーザがスペースを編集しようとしました [user.id=" + getLoginUserId() + "]");
            return "error.notfound";
        }

        space = spaceService.getSpace(getCurrentSpaceId());
        if (space == null) {
            log.error("編集対象のスペースが存在しませんでした [user.id=" + getLoginUserId() + ", space.id=" + getCurrentSpaceId() + "]");
            return "error.notfound";
        }

        if (space.getTextFormattingRule() == null) {
            String textFormattingRule = wikiService.getEmptyTextFormattingRule();
            space.setTextFormattingRule(textFormattingRule);
        }

        clearCurrentProject();

        // A space of the hosted service stores no base URL: its own URL stands for it.
        String url = space.getBaseUrl() != null ? space.getBaseUrl() : spaceService.getSpaceUrl(space);
        setBaseUrl(ServletUtil.getBaseScheme(url) + "://" + ServletUtil.getBaseHost(url) + (ServletUtil.getBasePort(url).equals("") ? "" : ":" + ServletUtil.getBasePort(url)));

        return SUCCESS;
    }

    /**
     * Saves the form. Here the local variable space is the stored entity and this.space holds the
     * submitted values. Fields are copied from the submitted values onto the stored entity, which
     * is saved and then replaces this.space. Any return before the updateSpaceWithCyreraAccount
     * call leaves the stored space unsaved.
     */
    public String update() throws Exception {
        if (!authorizationService.canEditSpace(getLoginUser(), getCurrentSpace())) {
            // Both branches give the same result; the log line is written only for users who
            // cannot create users.
            if (authorizationService.canCreateUser(getLoginUser())) {
                return "error.notfound";
            }

            // スペースオーナー以外の場合
            log.info("スペースオーナーでないユーザがスペースを編集しようとしました [user.id=" + getLoginUserId() + "]");
            return "error.notfound";
        }

        Space space = spaceService.getSpace(getCurrentSpaceId());
        boolean logoUploaded = false;

        if (space == null) {
            log.error("編集対象のスペースが存在しませんでした [user.id=" + getLoginUserId() + ", space.id=" + getCurrentSpaceId() + "]");
            return "error.notfound";
        }

        // When the form marks the space as having an icon, a space with no stored icon needs a
        // non-empty upload or the form is shown again with an error. A space that already has an
        // icon goes on to the upload step as well.
        if (this.space.isImg()) {
            if (!space.isImg()) {
                if (getImg() == null || getImg().length() == 0) {
                    addActionError(getText("err.contentLength.zero"));
                    return INPUT;
                }
            }

            try {
                UploadIconDto dto = null;

                if (useS3Icon) {
                    s3StorageSupport.setImageInfo(getCurrentSpaceId(), img, imgFileName, "space_img");
                    dto = s3StorageSupport.store();
                } else {
                    dto = new SpaceImageUploadSupport().uploadImage(img, imgFileName, "space_img");
                }

                // A non-null result marks the logo as uploaded; that flag is passed to
                // storeUpdatedSpaceToSession at the end.
                logoUploaded = (dto != null);
            } catch (UploadImageException e) {
                addActionError(getText(e.getTextName()));
                return INPUT;
            }
        }

        space.setName(this.space.getName());
        space.setBaseUrl(getBaseUrl() + "/backlog");
        space.setImg(this.space.isImg());

        // An invalid rule ends the request with "error" before anything is saved.
        if (!wikiService.isValidTextFormattingRule(this.space.getTextFormattingRule())) {
            return "error";
        }
        space.setTextFormattingRule(this.space.getTextFormattingRule());

        // スペースの所有者
        boolean changeOwner = false;
        // Only the current owner may hand the space over. A target that fails any check leaves the
        // owner unchanged and raises no error.
        if (getCurrentSpace().getOwner().equals(getLoginUser())) {
            User newOwner = userService.getUser(this.space.getOwnerId());
            if (newOwner != null // 対象ユーザが存在する
                 && authorizationService.canReadUser(getLoginUser(), newOwner.getId()) //対象ユーザが同一スペースのユーザである
                 && newOwner.getRole().isAdmin()) { // 管理者のみスペースの所有者になれる
                space.setOwnerId(newOwner.getId());
                changeOwner = true;
            }
        }

        // 連携 - Cyrera Account
        boolean cyreraAccountUnuseToUse = false;
        boolean cyreraAccountUseToUnuse = false;
        Licence licence = space.getLicence();
        // The transition flags are set only when the licence supports Cyrera Account. Otherwise
        // both stay false, though the use flag is still saved.
        if (licence.isCyreraAccount()) {
            // Example: a stored false and a submitted true set only cyreraAccountUnuseToUse; equal
            // values set neither flag.
            cyreraAccountUnuseToUse = !space.isUseCyreraAccount() && this.space.isUseCyreraAccount();
            cyreraAccountUseToUnuse = space.isUseCyreraAccount() && !this.space.isUseCyreraAccount();
        }
        space.setUseCyreraAccount(this.space.isUseCyreraAccount());
        try {
            spaceService.updateSpaceWithCyreraAccount(space, cyreraAccountSupport, cyreraAccountUnuseToUse, cyreraAccountUseToUnuse);
        } catch (CyreraAccountException e) {
            if (cyreraAccountUnuseToUse) {
                if (log.isWarnEnabled()) {
                    log.warn("failed to Register the backlog space at cyrera account. [space=" + space + "]", e);
                }
                addActionError(getText("msg.cyreraAccount.failedToRegisterApplication"));
                return INPUT;
            } else if (cyreraAccountUseToUnuse) {
                if (log.isWarnEnabled()) {
                    log.warn("failed to Unregister the backlog space at cyrera account. [space=" + space + "]", e);
                }
                addActionError(getText("msg.cyreraAccount.failedToUnregisterApplication"));
                return INPUT;
            }
        }
        this.space = space;
        // After an ownership change the login user is reloaded from userService and set again, so
        // the action holds the record as it is after this save.
        if (changeOwner) {
            User loginUser = userService.getUser(getLoginUserId());
            setLoginUser(loginUser);
        }
        setFlashMessage(getText("msg.editSpace.saved"));
        clearCurrentProject();
        // Passes the session's current space, the saved space and the logoUploaded flag on to the
        // mixin.
        storeUpdatedSpaceToSession(this, getCurrentSpace(), space, logoUploaded);
        return SUCCESS;
    }

    /**
     * 管理ユーザ権限を持つユーザ一覧を取得します。
     * @return 管理ユーザ権限のユーザ一覧（存在しなければnot null且つサイズ0）。
     */
    public List<User> getAdminUsers() {
        // Built once per action instance: the space's available users, filtered to admin roles.
        // Later calls return the same list.
        if (adminUsers == null) {
            // ユーザをすべて取得
            adminUsers = new ArrayList<User>();
            List<User> users = userService.getAvailableUsers(getCurrentSpaceId());
            for (User user : users) {
                if (user.getRole().isAdmin()) {
                    adminUsers.add(user);
                }
            }
        }
        return adminUsers;
    }

    /**
     * Local icon store that update uses when useS3Icon is false. It overrides the directory, the
     * clearing step and the image writing of UploadImageSupport, all tied to the icon directory of
     * the current space.
     */
    private final class SpaceImageUploadSupport extends UploadImageSupport {
        @Override
        protected File getImageDir() {
            return EditSpace.this.spaceResourceLocatorService.getSpaceIconDirectory(EditSpace.this.getCurrentSpaceId());
        }

        @Override
        protected boolean prepareDirectory(final String imageName) {
            File imageDir = getImageDir();

            // Clears earlier icons with the same base name, whatever their extension. The filter
            // deletes each match as a side effect, and the listed array is dropped. Names are
            // lower-cased before matching, so imageName space_img removes both space_img.png and
            // SPACE_IMG.GIF. A failed delete is only logged, and the method still returns true.
            if (imageDir.exists()) {
                imageDir.listFiles(new FilenameFilter() {
                    @Override
                    public boolean accept(File file, String name) {
                        if (name.toLowerCase().startsWith(imageName + ".")
                                && !new File(file.getAbsolutePath() + File.separator + name).delete()) {
                            EditSpace.this.log.info("存在する画像ファイルが削除できませんでした [image path=" + file.getAbsolutePath() + File.separator + name + ", imageName=" + imageName
                                    + "]");
                        }
                        return name.toLowerCase().startsWith(imageName + ".");
                    }
                });
            } else {
                // A missing directory is created along with its parents; if that fails, the method
                // returns false.
                if (!imageDir.mkdirs()) {
                    return false;
                }
            }
            return true;
        }

        @Override
        protected UploadIconDto outputImage(File file, String imageName, String formatName) throws IOException {
            UploadIconDto iconDto = null;
            ImageInputStream iis = ImageUtils.createImageInputStream(file);
            FileOutputStream outputStream = null;

            try {
                File destFile = new File(getImageDir().getAbsolutePath() + File.separator + imageName + "." + formatName);
                outputStream = new FileOutputStream(destFile);

                if (ImageMagickUtil.isAvailable()) {
                    ImageMagickUtil.resizeWithExtent(iis, outputStream, EditSpace.this.maxWidthHeight, EditSpace.this.maxWidthHeight, formatName, true, false, true);
                } else {
                    // ImageMagickが使えない場合はImageUtilsで縮小する
                    ImageUtils.resize(iis, outputStream, EditSpace.this.maxWidthHeight, EditSpace.this.maxWidthHeight, formatName, true, false, true);
                }

                // The DTO gets the written file twice, then the uploaded source file and the
                // format name.
                iconDto = new UploadIconDto(destFile, destFile, file, formatName);
            } catch (IOException e) {
                // Only an unsupported image type adds a form error. Every IOException propagates.
                if (e.getMessage() != null && e.getMessage().indexOf("Unsupported Image Type") > -1) {
                    EditSpace.this.addActionError(EditSpace.this.getText("err.unsupported.image"));
                }
                throw e;
            } finally {
                IOUtil.close(outputStream);
                IOUtil.close(iis);
            }

            return iconDto;
        }
    }

    /**
     * Check if we need to publish updated space tracking.
     *
     * @return boolean
     *         true  - if value in session could be found.
     *         false - otherwise.
     */
    public boolean needUpdatedSpaceTracking() {
    	return hasValueInSession("UpdatedSpaceTracking");
    }

}
