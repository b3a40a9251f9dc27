/*
 * Admits only spaces whose licence reports isAttribute; others get "error.notHasAttributeLicence".
 */
package jp.co.cyrera.backlog.webwork.interceptor;

import jp.co.cyrera.backlog.entity.Space;

public class AttributeLicenceCheckInterceptor extends AbstractLicenceCheckInterceptor {

    @Override
    public String errorResultName() {
        return "error.notHasAttributeLicence";
    }

    @Override
    public boolean hasLicence(Space space) {
        return space.getLicence().isAttribute();
    }
}
