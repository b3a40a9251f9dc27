/*
 * Looks up licence types for a service type and drops the old free type and the package type from
 * listings. The selectable list for a space also leaves out free types. Attachment checks apply
 * unless the space's current type is a former plan. Disk usage is recalculated for current-plan
 * spaces when there is no change record into a former plan, or when the item was created after the
 * latest such change.
 */
package jp.co.cyrera.backlog.service.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import jp.co.cyrera.backlog.dao.LicenceChangelogDao;
import jp.co.cyrera.backlog.dao.LicenceTypeDao;
import jp.co.cyrera.backlog.entity.LicenceChangelog;
import jp.co.cyrera.backlog.entity.LicenceType;
import jp.co.cyrera.backlog.entity.ServiceType;
import jp.co.cyrera.backlog.entity.Space;
import jp.co.cyrera.backlog.service.LicenceTypeService;
import jp.co.cyrera.backlog.util.BillingUtil;

import org.apache.commons.collections.CollectionUtils;

public class LicenceTypeServiceImpl implements LicenceTypeService {
    private LicenceTypeDao licenceTypeDao;
    private LicenceChangelogDao licenceChangelogDao;

    @Override
    public List<LicenceType> getLicenceTypes(ServiceType serviceType) {
        List<LicenceType> allTypes = licenceTypeDao.getSelectables(serviceType);
        // This removes the two hidden type ids from the selectable types.
        return filter(allTypes);
    }

    @Override
    public LicenceType getLicenceType(Integer id, ServiceType serviceType) {
        return licenceTypeDao.getLicenceType(id, serviceType);
    }

    @Override
    public List<LicenceType> getSelectableLicenceTypes(Space space) {
        List<LicenceType> ret = new ArrayList<>();
        List<LicenceType> list = getLicenceTypes(space.getServiceType());
        for (LicenceType type : list) {
            // Free types are left out, so the space is offered only paid plans.
            if (!type.isFree()) {
                ret.add(type);
            }
        }
        return ret;
    }

    @Override
    public List<LicenceType> getAllLicenceTypes() {
        return filter(licenceTypeDao.getAll());
    }

    public void setLicenceTypeDao(LicenceTypeDao licenceTypeDao) {
        this.licenceTypeDao = licenceTypeDao;
    }


    public void setLicenceChangelogDao(LicenceChangelogDao licenceChangelogDao) {
        this.licenceChangelogDao = licenceChangelogDao;
    }

    @Override
    public boolean isAttachmentCheckNeeded(Space space) {
        Integer licenceTypeId = space.getLicence().getLicenceTypeId();
        // The space's current licence type is read with its service type. A former plan turns the
        // check off.
        LicenceType type = licenceTypeDao.getLicenceType(licenceTypeId, space.getServiceType());
        return !BillingUtil.isFormerPlan(type);
    }

    private List<LicenceType> filter(List<LicenceType> src) {
        // A null or empty source gives an empty list.
        if (CollectionUtils.isEmpty(src)) {
            return Collections.emptyList();
        }
        List<LicenceType> ret = new ArrayList<>(src.size());
        for (LicenceType type : src) {
            Integer id = type.getId();
            // The ids are compared with equals against the two hidden type constants.
            if (!id.equals(LicenceType.OLD_FREE_LICENCE_TYPE_ID)
                    && !id.equals(LicenceType.PACKAGE_LICENCE_TYPE_ID)) {
                ret.add(type);
            }
        }
        return ret;
    }

    @Override
    public boolean isCalcDiskUsageNeeded(Space space, Date created) {
        // 現行プランを契約していて、旧プランの変更履歴がないか、
        // 最後の旧プランの変更履歴より後に作成されたものならディスク使用量の再計算が必要
        if (!isAttachmentCheckNeeded(space)) {
            // 旧プランを契約しているなら計算不要
            return false;
        }
        // This uses the unfiltered list, so the hidden types are included if they count as former
        // plans.
        List<LicenceType> allTypes = licenceTypeDao.getAll();
        ArrayList<Integer> formerPlanIds = new ArrayList<>();
        for (LicenceType type : allTypes) {
            if (BillingUtil.isFormerPlan(type)) {
                formerPlanIds.add(type.getId());
            }
        }
        // This looks up the space's latest licence change whose type is one of the former plans.
        LicenceChangelog licenceChangelog = licenceChangelogDao
                .getLastChangeLogTypeIdIn(space.getId(), formerPlanIds);
        if (licenceChangelog == null) {
            // 旧プランの変更履歴がないため算出必要
            return true;
        }
        // The comparison is strict. An item created at the same instant as the change is not
        // recalculated, while one created a second later is.
        return created.after(licenceChangelog.getChangedOn());
    }
}
