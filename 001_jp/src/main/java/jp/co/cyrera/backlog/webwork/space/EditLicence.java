/*
 * Lets a space owner view and change the space's licence (plan) and lets permitted users change
 * its contact details. A licence change is a two-step flow. editLicenceConfirm checks the
 * requested licence type and payment, stores the current and new type ids in the session, and
 * sends card payments to the credit-card chain. editLicenceComplete repeats the checks, applies
 * the change, and puts flags in the session under keys prefixed with this class's simple name. The
 * next execute or editContact reads and removes those flags, so each notice shows once. The China
 * contact methods add a service-type gate and then delegate to the plain contact methods.
 */
package jp.co.cyrera.backlog.webwork.space;

import com.opensymphony.xwork.ActionContext;

import java.util.Map;

import jp.co.cyrera.backlog.dto.licence.AdditionalInfo;
import jp.co.cyrera.backlog.dto.licence.BillingInfo;
import jp.co.cyrera.backlog.entity.LicenceType;
import jp.co.cyrera.backlog.entity.Payment;
import jp.co.cyrera.backlog.entity.Space;
import jp.co.cyrera.backlog.entity.SpaceContact;
import jp.co.cyrera.backlog.webwork.annotations.RequestParam;
import jp.co.cyrera.backlog.webwork.tracking.LicenceActionMixin;

public class EditLicence extends AbstractLicenceAction implements LicenceActionMixin {

    private static final long serialVersionUID = -6530141122302323907L;
    
    /**
     * Bound from the request by setUpdated, but execute and editContact overwrite it with the
     * session flag.
     */
    private Boolean updated;
    private Boolean licenceChanged;
    private Boolean licenceChangedFreeToFee;
    
    public Boolean getUpdated() {
        return updated;
    }

    @RequestParam
    public void setUpdated(Boolean updated) {
        this.updated = updated;
    }

    public Boolean getLicenceChanged() {
        return licenceChanged;
    }

    public Boolean getLicenceChangedFreeToFee() {
        return licenceChangedFreeToFee;
    }

    public String getStartDateJson() {
        return toDateJson(getStartDate());
    }
    
    /**
     * Returns null when the bound licence, its type id or its payment is missing, so the view
     * shows blank billing. Otherwise it prices the requested type and payment from getStartDate().
     */
    public BillingInfo getBillingInfo() {
        if (licence == null || licence.getLicenceTypeId() == null || licence.getPayment() == null) {
            // Just return null, let display blank infomation
            return null;
        }
        // The requested type id is resolved against the current space's service type, the same way
        // the confirm and complete steps resolve it.
        LicenceType newLicenceType = licenceTypeService.getLicenceType(licence.getLicenceTypeId(),
            getCurrentSpace().getServiceType());
        Payment newPayment = Payment.valueOf(licence.getPayment());
        return licenceCalculateService.getFreeToFeeBilling(getStartDate(), newLicenceType, newPayment);
    }

    /** 
     * ライセンス情報のトップページ表示およびそのリロード処理。
     */
    @Override
    public String execute() throws Exception {
        
        // Users who fail the licence-edit check get "error.notfound", the same result as a missing
        // page, and the attempt is logged with their user id.
        if (!authorizationService.canEditLicence(getLoginUser(), getCurrentSpace())) {
            log.info("スペースオーナーでないユーザがライセンス(プラン)・連絡先情報を編集しようとしました [user.id="
                + getLoginUserId() + "]");
            return "error.notfound";
        }

        // セッションから受け取るパラメータ
        Map session = ActionContext.getContext().getSession();
        updated = (Boolean) session.get(EditLicence.class.getSimpleName()+"_UPDATED");
        licenceChanged = (Boolean) session.get(EditLicence.class.getSimpleName()+"_LICENCE_CHANGED");
        licenceChangedFreeToFee = (Boolean) session.get(EditLicence.class.getSimpleName()+"_LICENCE_CHANGED_FREE_TO_FEE");
        // Removing the flags right after reading them means a reload of the page does not show the
        // update or upgrade notice again.
        session.remove(EditLicence.class.getSimpleName()+"_UPDATED");
        session.remove(EditLicence.class.getSimpleName()+"_LICENCE_CHANGED");
        session.remove(EditLicence.class.getSimpleName()+"_LICENCE_CHANGED_FREE_TO_FEE");

        // スペースから値を取得して表示画面と共有
        final Space space = spaceService.getSpace(getCurrentSpaceId());
        // Replaces any request-bound licence and contact with the stored ones so the view shows
        // the saved state.
        licence = space.getLicence();
        spaceContact = space.getSpaceContact();
        
        // Returns "licenceUpgraded" only when the type changed and went from free to paid. This
        // path returns before clearCurrentProject is called.
        if (Boolean.TRUE.equals(licenceChanged) && Boolean.TRUE.equals(licenceChangedFreeToFee)) {
            return "licenceUpgraded";
        }
        
        clearCurrentProject();
        return SUCCESS;
    }

    /**
     * ライセンス編集の確認画面。
     */
    public String editLicenceConfirm() throws Exception {
        
        if (!authorizationService.canEditLicence(getLoginUser(), getCurrentSpace())) {
            log.info("スペースオーナーでないユーザがライセンス(プラン)・連絡先情報を変更しようとしました [user.id="
                + getLoginUserId() + "]");
            return "error.notfound";
        }
        
        // currentLicenceType comes from the stored licence, while newLicenceType comes from the
        // licence bound from the request.
        final Space space = getCurrentSpace();

        // Licence Type
        currentLicenceType = licenceTypeService.getLicenceType(space.getLicence().getLicenceTypeId(),
            space.getServiceType());
        // Check newLicenceType to use on Licence Confirm screen
        newLicenceType = licenceTypeService.getLicenceType(licence.getLicenceTypeId(), space.getServiceType());
        if (!spaceService.canChangeLicenceTo(space, newLicenceType)) {
            addFieldError("licenceTypeId", getText("err.required.licence.licenceTypeId"));
            return INPUT;
        }
        if (!spaceService.canChangePaymentTo(space, licence.getPayment())) {
            return INPUT;
        }

        // 現在と変更後のライセンス種別をセッションに保管
        storeCurrentLicenceTypeIdToSession(this, currentLicenceType.getId(), newLicenceType.getId());

        // For a credit-card payment, changeType "1" is put into swapParams and the flow goes to
        // "creditcardChain". Any other payment ends on SUCCESS.
        if (toPayment().isCreditCard()) {
            swapParams().put("changeType", "1");
            return "creditcardChain";
        } else {
            clearCurrentProject();
            return SUCCESS;
        }
    }
    
    /**
     * ライセンス情報を変更します。
     */
    public String editLicenceComplete() throws Exception {
        
        if (!authorizationService.canEditLicence(getLoginUser(), getCurrentSpace())) {
            log.info("スペースオーナーでないユーザがライセンス(プラン)・連絡先情報を変更しようとしました [user.id="
                + getLoginUserId() + "]");
            return "error.notfound";
        }
        
        // The confirm checks are repeated because the complete request carries its own licence
        // parameters.
        final Space space = getCurrentSpace();
        
        // Licence Type
        currentLicenceType = licenceTypeService.getLicenceType(space.getLicence().getLicenceTypeId(),
            space.getServiceType());
        // Check newLicenceType to use on Licence Complete screen
        newLicenceType = licenceTypeService.getLicenceType(licence.getLicenceTypeId(),
            space.getServiceType());

        if (!spaceService.canChangeLicenceTo(space, newLicenceType)) {
            addFieldError("licenceTypeId", getText("err.required.licence.licenceTypeId"));
            return INPUT;
        }
        if (!spaceService.canChangePaymentTo(getCurrentSpace(), licence.getPayment())) {
            return INPUT;
        }
        
        // 現在の支払い方法が設定済みの場合は、それを引き継ぎます。
        if (getCurrentSpace().getLicence().getPayment() != null 
                && getCurrentSpace().getLicence().getPayment() > 0) {
            licence.setPayment(getCurrentSpace().getLicence().getPayment());
        }
        
        // ライセンス情報を変更
        AdditionalInfo info = new AdditionalInfo();
        // The remarks and subscription ids go to changeLicence together with the licence.
        info.setRemarks(getRemarks());
        info.setPaypalSubcriptionId(getPaypalSubscriptionId());
        info.setPaygateSubscriptionId(getPaygateSubscriptionId());
        SpaceContact changeSpaceContact = getSpaceContact();
        // When needValidate() is false, the submitted contact is replaced with the one from
        // createDummyContact().
        if (!needValidate()) {
            changeSpaceContact = createDummyContact();
        }
        spaceService.changeLicence(getCurrentSpace(), licence, changeSpaceContact, info);

        // 更新済みであることをセッションに保管する。
        Map session = ActionContext.getContext().getSession();
        // UPDATED is always set after a change. The other two flags are set only when their
        // conditions hold.
        session.put(EditLicence.class.getSimpleName()+"_UPDATED", Boolean.TRUE);

        // ライセンス・プラン変更通知用
        if (!currentLicenceType.getId().equals(newLicenceType.getId())) {
            // Compares type ids. For example, moving from one paid plan to another sets
            // LICENCE_CHANGED but not FREE_TO_FEE.
            session.put(EditLicence.class.getSimpleName()+"_LICENCE_CHANGED", Boolean.TRUE);
        }
        if (currentLicenceType.isFree() && !newLicenceType.isFree()) {
            session.put(EditLicence.class.getSimpleName()+"_LICENCE_CHANGED_FREE_TO_FEE", Boolean.TRUE);
        }

        clearCurrentProject();
        // Without a paygate subscription id the result is SUCCESS. Otherwise it is "creditcard".
        if (getPaygateSubscriptionId() == null) {
            return SUCCESS;
        } else {
            return "creditcard";
        }
    }

    // 連絡先情報変更 -------------------------------------------------------
    
    /**
     * 連絡先情報変更画面を表示します。
     */
    public String editContact() throws Exception {

        // Contact editing uses canEditSpaceContact, a separate check from the licence-edit check.
        if (!authorizationService.canEditSpaceContact(getLoginUser(), getCurrentSpace())) {
            log.info("権限のないユーザが連絡先情報を編集しようとしました [user.id="
                + getLoginUserId() + "]");
            return "error.notfound";
        }
        
        // セッションから受け取るパラメータ
        updated = (Boolean) ActionContext.getContext().getSession().get(EditLicence.class.getSimpleName()+"_UPDATED");
        // Only UPDATED and LICENCE_CHANGED are read and removed here. A FREE_TO_FEE flag stays in
        // the session for the next execute.
        licenceChanged = (Boolean) ActionContext.getContext().getSession().get(EditLicence.class.getSimpleName()+"_LICENCE_CHANGED");
        ActionContext.getContext().getSession().remove(EditLicence.class.getSimpleName()+"_UPDATED");
        ActionContext.getContext().getSession().remove(EditLicence.class.getSimpleName()+"_LICENCE_CHANGED");

        // スペースから値を取得して表示画面と共有
        final Space space = spaceService.getSpace(getCurrentSpaceId());
        licence = space.getLicence();
        spaceContact = space.getSpaceContact();
        
        // A free licence returns "isFree" before clearCurrentProject is called.
        if (licence.isFreeLicence()) {
            return "isFree";
        }
        
        clearCurrentProject();
        return SUCCESS;
    }
    
    /**
     * 連絡先情報変更画面の確認画面を表示します。
     */
    public String editContactConfirm() throws Exception {

        if (!authorizationService.canEditSpaceContact(getLoginUser(), getCurrentSpace())) {
            log.info("権限のないユーザが連絡先情報を変更しようとしました [user.id="
                + getLoginUserId() + "]");
            return "error.notfound";
        }
        
        // The confirm step only checks permission. The submitted contact is just passed on to the
        // view.
        clearCurrentProject();
        return SUCCESS;
    }
    
    /** 
     * 連絡先情報を変更します。
     */
    public String editContactComplete() throws Exception {

        if (!authorizationService.canEditSpaceContact(getLoginUser(), getCurrentSpace())) {
            log.info("権限のないユーザが連絡先情報を変更しようとしました [user.id="
                + getLoginUserId() + "]");
            return "error.notfound";
        }
        
        // Saves the spaceContact bound from the request onto the current space.
        spaceService.changeSpaceContact(getCurrentSpace(), spaceContact);
        // The flash message and the UPDATED flag are both shown by the next editContact or
        // execute.
        setFlashMessage(getText("msg.editLicence.complete"));

        // 更新済みであることをセッションに保管する。
        ActionContext.getContext().getSession().put(EditLicence.class.getSimpleName()+"_UPDATED", Boolean.TRUE);

        clearCurrentProject();
        return SUCCESS;
    }
    

    public String editContactChina() throws Exception {
        // Each China variant returns "error.notfound" for a space whose service type is not China,
        // and otherwise runs the plain contact method, including its permission check.
        if (!getCurrentSpace().getServiceType().isChina()) {
            return "error.notfound";
        }
        return editContact();
    }

    public String editContactChinaConfirm() throws Exception {
        if (!getCurrentSpace().getServiceType().isChina()) {
            return "error.notfound";
        }
        return editContactConfirm();
    }

    public String editContactChinaComplete() throws Exception {
        if (!getCurrentSpace().getServiceType().isChina()) {
            return "error.notfound";
        }
        return editContactComplete();
    }
}
