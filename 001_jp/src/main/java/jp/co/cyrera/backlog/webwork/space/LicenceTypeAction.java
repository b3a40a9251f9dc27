/*
 * Supplies licence types for the current space to views. Each type's price is recomputed by
 * PriceRevisionHelper.newPrice2015 from the space's billing expiry date and the overseas flag.
 * Each name is replaced by a localized label where one exists. The service type comes from the
 * space, or in the target-based lookup from serviceTypeService, but only when isOverseas() holds.
 * translate changes the given entities and returns the same objects.
 */
package jp.co.cyrera.backlog.webwork.space;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.co.cyrera.backlog.entity.LicenceType;
import jp.co.cyrera.backlog.entity.ServiceType;
import jp.co.cyrera.backlog.entity.Space;
import jp.co.cyrera.backlog.service.BillingService;
import jp.co.cyrera.backlog.service.LicenceTypeService;
import jp.co.cyrera.backlog.service.ServiceTypeService;
import jp.co.cyrera.backlog.webwork.BaseAction;
import jp.co.cyrera.backlog.webwork.helper.PriceRevisionHelper;

import org.apache.commons.lang.StringUtils;

public class LicenceTypeAction extends BaseAction {

    private static final long serialVersionUID = -2091991923106438711L;
    
    private LicenceTypeService licenceTypeService;
    private ServiceTypeService serviceTypeService;
    private BillingService billingService;
    
    public void setLicenceTypeService(LicenceTypeService licenceTypeService) {
        this.licenceTypeService = licenceTypeService;
    }    
        
    public void setServiceTypeService(ServiceTypeService serviceTypeService) {
        this.serviceTypeService = serviceTypeService;
    }

    public void setBillingService(BillingService billingService) {
        this.billingService = billingService;
    }

    /**
     * Passes the service type's target only when the space has a service type with a non-null id;
     * otherwise null is passed on.
     */
    public List<LicenceType> getLicenceTypes() {
        Space space = getCurrentSpace();
        ServiceType serviceType = space.getServiceType();
        return getLicenceTypes(serviceType != null && serviceType.getId() != null ? serviceType.getTarget() : null);
    }    
    
    public List<LicenceType> getLicenceTypes(String target) {
        // Outside overseas mode the target is ignored, and licenceTypeService receives a null
        // service type.
        ServiceType serviceType = (isOverseas() ? serviceTypeService.getServiceType(target) : null);
        List<LicenceType> licenceTypes = licenceTypeService.getLicenceTypes(serviceType);
        // The expiry date is looked up once and used for every type in the list.
        Date expiredDate = billingService.getExpiredDate(getCurrentSpace());
        licenceTypes.forEach(l -> l.setPrice(PriceRevisionHelper.newPrice2015(l, expiredDate, isOverseas())));
        return translate(licenceTypes);
    }
    
    public LicenceType getLicenceType(Integer id) {
        Space space = getCurrentSpace();
        LicenceType licenceType = licenceTypeService.getLicenceType(id, space.getServiceType());
        Date expiredDate = billingService.getExpiredDate(space);
        licenceType.setPrice(PriceRevisionHelper.newPrice2015(licenceType, expiredDate, isOverseas()));
        return translate(licenceType);
    }

    /**
     * Unlike getLicenceTypes(String), this uses the space's own service type whatever isOverseas()
     * returns. It drops every type whose isFree() is true before pricing.
     */
    public List<LicenceType> getLicenceTypesWithoutFree() {
        Space space = getCurrentSpace();
        List<LicenceType> types = licenceTypeService.getLicenceTypes(space.getServiceType());
        List<LicenceType> ret = new ArrayList<>();
        for (LicenceType type : types) {
            if (type.isFree()) {
                continue;
            }
            ret.add(type);
        }
        Date expiredDate = billingService.getExpiredDate(space);
        ret.forEach(licenceType -> licenceType.setPrice(PriceRevisionHelper.newPrice2015(licenceType, expiredDate, isOverseas())));        
        return translate(ret);
    }

    /**
     * Types from getSelectableLicenceTypes are only relabelled here, not repriced.
     */
    public List<LicenceType> getEnabledLicenceTypes() {
        return translate(licenceTypeService.getSelectableLicenceTypes(getCurrentSpace()));
    }

    private List<LicenceType> translate(List<LicenceType> src) {
        for (LicenceType t : src) {
            translate(t);
        }
        return src;
    }

    /**
     * The label key is "lbl.licenceType." plus the id, so id 3 gives "lbl.licenceType.3". An empty
     * lookup result keeps the stored name. A null element throws, so a list translate stops
     * partway with earlier elements already renamed.
     */
    private LicenceType translate(LicenceType src) {
        if (src == null) {
            throw new IllegalArgumentException("LicenceType must not be null");
        }
        String name = getText("lbl.licenceType." + src.getId());
        if (StringUtils.isNotEmpty(name)) {
            src.setName(name);
        }
        return src;
    }
}
