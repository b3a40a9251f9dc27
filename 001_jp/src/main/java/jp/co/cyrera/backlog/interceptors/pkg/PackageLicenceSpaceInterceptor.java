/*
 * After the intercepted call returns, copies package licence values onto the resulting Space: the
 * contact name, the Subversion, external Subversion, file sharing and Git flags, and the licence
 * limit date. The result may be a single Space or a List holding exactly one Space; any other
 * value is returned untouched. The licence arrives through the setter, and if it was never set no
 * rewriting happens.
 */
package jp.co.cyrera.backlog.interceptors.pkg;

import java.util.List;

import jp.co.cyrera.backlog.entity.Space;
import jp.co.cyrera.backlog.interceptors.BaseInterceptor;
import jp.co.cyrera.backlog.support.PackageLicence;

import org.aopalliance.intercept.MethodInvocation;

/**
 *
 * このインタセプタはSpaceの内容を書き換えます。
 *
 */
public class PackageLicenceSpaceInterceptor extends BaseInterceptor {

	private PackageLicence packageLicence;

	public void setPackageLicence(PackageLicence packageLicence) {
		this.packageLicence = packageLicence;
	}

	/* (非 Javadoc)
	 * @see org.aopalliance.intercept.MethodInterceptor#invoke(org.aopalliance.intercept.MethodInvocation)
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Object invoke(MethodInvocation invocation) throws Throwable {
		Object ret = invocation.proceed();

		if (packageLicence != null) {

			if (ret instanceof Space) {
				takeover((Space) ret);
			} else if (ret instanceof List) {
				List list = (List) ret;
				// Empty lists and lists of several spaces are left alone, so only single-space
				// results are rewritten.
				if (list.size() == 1 && list.get(0) instanceof Space) {
					takeover((Space) list.get(0));
				}
			}
		}
		return ret;
	}

	private void takeover(Space space) {
		if (packageLicence == null) {
			log.warn("packageLicence is null");
			return;
		}

		space.getSpaceContact().setName(packageLicence.getLicencedName());
		// A null licence flag becomes false, and one Subversion flag drives both the plain and
		// external Subversion settings.
		space.getLicence().setSubversion(packageLicence.getSubversion() != null ? packageLicence.getSubversion() : false);
		space.getLicence().setSubversionExternal(packageLicence.getSubversion() != null ? packageLicence.getSubversion() : false);
		space.getLicence().setFileSharing(packageLicence.getSharedFile() != null ? packageLicence.getSharedFile() : false);
		space.getLicence().setGit(packageLicence.getGit() != null ? packageLicence.getGit() : false);
		space.getLicence().setLimitDate(packageLicence.getExpireDate());
	}

}
