/*
 * Declares lookup of a ServiceType by String key, plus a separate default with no key.
 */
package jp.co.cyrera.backlog.service;

import jp.co.cyrera.backlog.entity.ServiceType;

public interface ServiceTypeService {
    ServiceType getServiceType(String key);

    ServiceType getDefaultServiceType();
}
