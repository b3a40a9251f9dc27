/*
 * Declares LicenceType lookups by ServiceType, by id with a ServiceType, by Space, or unfiltered,
 * plus two boolean checks on a Space, the second of which also takes a start Date.
 */
package jp.co.cyrera.backlog.service;

import java.util.Date;
import java.util.List;

import jp.co.cyrera.backlog.entity.LicenceType;
import jp.co.cyrera.backlog.entity.ServiceType;
import jp.co.cyrera.backlog.entity.Space;

public interface LicenceTypeService {

    public List<LicenceType> getLicenceTypes(ServiceType serviceType);

    public LicenceType getLicenceType(Integer id, ServiceType serviceType);

    public List<LicenceType> getSelectableLicenceTypes(Space space);

	public List<LicenceType> getAllLicenceTypes();

    public boolean isAttachmentCheckNeeded(Space space);

    public boolean isCalcDiskUsageNeeded(Space space, Date startedOn);
}
