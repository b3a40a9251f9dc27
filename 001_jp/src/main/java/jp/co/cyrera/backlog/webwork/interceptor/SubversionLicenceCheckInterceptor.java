/*
 * Supplies the abstract licence check with the result name "error.notHasSubversionLicence" and a
 * test that passes only when the space's licence reports Subversion.
 */
package jp.co.cyrera.backlog.webwork.interceptor;

import jp.co.cyrera.backlog.entity.Space;

public class SubversionLicenceCheckInterceptor extends AbstractLicenceCheckInterceptor {

  @Override
  public String errorResultName() {
    return "error.notHasSubversionLicence";
  }

  @Override
  public boolean hasLicence(Space space) {
    return space.getLicence().isSubversion();
  }

}
