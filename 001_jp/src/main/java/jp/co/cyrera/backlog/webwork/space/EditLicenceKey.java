/*
 * Shows and sets a space's package licence key. execute displays the stored key and the details
 * reported by packageLicenceService. confirm and complete run the same checks on the submitted
 * key: it must decode, must not be empty, must name this space's key, and must allow the current
 * user count. Any failure returns INPUT with an error on licenceKey. Only complete saves the key,
 * so the checks are rerun there against the resubmitted key.
 */
package jp.co.cyrera.backlog.webwork.space;

import java.util.Arrays;

import jp.co.cyrera.backlog.dto.LicenceKeyDto;
import jp.co.cyrera.backlog.entity.Space;
import jp.co.cyrera.backlog.service.PackageLicenceService;
import jp.co.cyrera.backlog.service.UserService;
import jp.co.cyrera.backlog.support.PackageLicence;
import jp.co.cyrera.backlog.util.LicenceKeyUtil;
import jp.co.cyrera.backlog.webwork.BaseAction;
import jp.co.cyrera.backlog.webwork.annotations.RequestParam;

import org.apache.commons.lang.StringUtils;

/**
 * ライセンスキー設定
 */
public class EditLicenceKey extends BaseAction {

    private static final long serialVersionUID = -4430646015691425791L;
    
    private PackageLicenceService packageLicenceService;
    private UserService userService;

    /**
     * Bound from the request by setLicenceKey, but execute overwrites it with the stored key.
     */
    private String licenceKey;
    private LicenceKeyDto licenceKeyDto;

    private PackageLicence packageLicence;

    public void setPackageLicenceService(PackageLicenceService packageLicenceService) {
        this.packageLicenceService = packageLicenceService;
    }

    public void setUserService(UserService userService) {
        this.userService = userService;
    }

    public String getLicenceKey() {
        return licenceKey;
    }

    @RequestParam
    public void setLicenceKey(String licenceKey) {
        // commons-lang trim strips surrounding whitespace and keeps null as null, so pasted keys
        // with spaces still decode.
        this.licenceKey = StringUtils.trim(licenceKey);
    }

    public LicenceKeyDto getLicenceKeyDto() {
        return licenceKeyDto;
    }

    public void setPackageLicence(PackageLicence packageLicence) {
        this.packageLicence = packageLicence;
    }

    /** 
     * ライセンスキー設定のトップページ表示およびそのリロード処理。
     */
    @Override
    public String execute() throws Exception {
        
        if (!authorizationService.canEditLicence(getLoginUser(), getCurrentSpace())) {
            log.info("スペースオーナーでないユーザがライセンスキーを変更しようとしました [user.id="
                + getLoginUserId() + "]");
            return "error.notfound";
        }

        // スペースから値を取得して表示画面と共有
        final Space space = spaceService.getSpace(getCurrentSpaceId());
        // Shows the key stored on the space's licence.
        licenceKey = space.getLicence().getKey();

        // パッケージ利用情報
        final PackageLicence packageLicence = packageLicenceService.get();
        // The display DTO is copied field by field from packageLicenceService.get(), not decoded
        // from the stored key.
        licenceKeyDto = new LicenceKeyDto();
        licenceKeyDto.setSpaceKey(packageLicence.getSpaceKey());
        licenceKeyDto.setLicencedName(packageLicence.getLicencedName());
        licenceKeyDto.setUserLimit(packageLicence.getUserLimit());
        licenceKeyDto.setExpireDate(packageLicence.getExpireDate());
        licenceKeyDto.setSharedFile(packageLicence.getSharedFile());
        licenceKeyDto.setSubversion(packageLicence.getSubversion());
        licenceKeyDto.setGit(packageLicence.getGit());

        clearCurrentProject();
        return SUCCESS;
    }
    
    /**
     * ライセンスキーの編集の確認画面
     */
    public String confirm() throws Exception {
        
        // The space is fetched once and reused for the permission check, the space-key match and
        // the user count.
        final Space space = getCurrentSpace();

        if (!authorizationService.canEditLicence(getLoginUser(), space)) {
            log.info("スペースオーナーでないユーザがライセンスキーを変更しようとしました [user.id="
                + getLoginUserId() + "]");
            return "error.notfound";
        }

        try {
            // Any exception while decoding is reported as an invalid key rather than propagated.
            licenceKeyDto = LicenceKeyUtil.cryptanalyze(licenceKey);
        } catch (Exception e) {
            addFieldError("licenceKey", getText("err.invalid.licenceKey"));
            return INPUT;
        }

        // A key that decodes but is empty gets the same invalid-key error.
        if (licenceKeyDto.isEmpty()) {
            addFieldError("licenceKey", getText("err.invalid.licenceKey"));
            return INPUT;
        }

        // The decoded space key must equal this space's key. The mismatch is logged with the
        // decoded key.
        if (!licenceKeyDto.getSpaceKey().equals(space.getKey())) {
            log.warn("スペースキーが一致しないライセンスキーを入力しました [spaceKey=" + licenceKeyDto.getSpaceKey() + "]");
            addFieldError("licenceKey", getText("err.invalid.licenceKey"));
            return INPUT;
        }

        if (!isValidCountOfAccounts(space)) {
            return INPUT;
        }

        clearCurrentProject();
        return SUCCESS;
    }

    /**
     * ライセンスキーの編集結果を設定します。
     */
    public String complete() throws Exception {
        
        final Space space = getCurrentSpace();

        if (!authorizationService.canEditLicence(getLoginUser(), space)) {
            log.info("スペースオーナーでないユーザがライセンスキーを変更しようとしました [user.id="
                + getLoginUserId() + "]");
            return "error.notfound";
        }

        try {
            licenceKeyDto = LicenceKeyUtil.cryptanalyze(licenceKey);
        } catch (Exception e) {
            addFieldError("licenceKey", getText("err.invalid.licenceKey"));
            return INPUT;
        }

        if (licenceKeyDto.isEmpty()) {
            addFieldError("licenceKey", getText("err.invalid.licenceKey"));
            return INPUT;
        }

        if (!licenceKeyDto.getSpaceKey().equals(space.getKey())) {
            log.warn("スペースキーが一致しないライセンスキーを入力しました [spaceKey=" + licenceKeyDto.getSpaceKey() + "]");
            addFieldError("licenceKey", getText("err.invalid.licenceKey"));
            return INPUT;
        }

        if (!isValidCountOfAccounts(space)) {
            return INPUT;
        }

        // Reached only after every check passes. The raw trimmed key is stored and the flash
        // message is set for the next page.
        packageLicenceService.update(space, licenceKey);
        setFlashMessage(getText("msg.licenceKey.updated"));

        clearCurrentProject();
        return SUCCESS;
    }

    /**
     * Skips the check when the key has no user limit. For example, 12 users against a limit of 10
     * gives overCount 2, a logged warning and an error built from 12, 10 and 2. Exactly 10 users
     * passes.
     */
    private boolean isValidCountOfAccounts(Space space) {
        // ユーザ数がライセンスの上限を超えていないか確認する
        if (licenceKeyDto.getUserLimit() != null) {
            int userCount = userService.getUserCount(space.getId());
            int overCount = userCount - licenceKeyDto.getUserLimit();
            if (overCount > 0) {
                log.warn("現在" + userCount 
                    + "名のユーザアカウントを利用中で、ライセンスの上限値 "
                    + licenceKeyDto.getUserLimit()
                    + " を超えているため、ライセンス変更できません。"
                    + " [spaceKey=" + licenceKeyDto.getSpaceKey() + "]");

                addFieldError("licenceKey", 
                    getText("err.over.count.of.users.licenceKey", 
                        Arrays.asList(userCount, licenceKeyDto.getUserLimit(), overCount)));
                return false;
            }
        }
        return true;
    }
}
