/*
 * Resolves a ServiceType by its target column, or returns the row with id 1 as the default.
 */
package jp.co.cyrera.backlog.dao;

import jp.co.cyrera.backlog.entity.ServiceType;

public interface ServiceTypeDao {

    public static final Class<?> BEAN = ServiceType.class;

    public static final String getServiceType_ARGS = "target";

    public static final String getServiceType_QUERY = "target = /*target*/'zh_cn'";

    ServiceType getServiceType(String target);

    /**
     * A fixed clause with no arguments, so getDefaultServiceType always asks for id 1.
     */
    public static final String getDefaultServiceType_QUERY = "id = 1";

    ServiceType getDefaultServiceType();
}
