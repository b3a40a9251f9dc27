/*
 * Declares an update that takes a Space and a default package name, and a no-argument get that
 * returns the PackageLicence.
 */
package jp.co.cyrera.backlog.service;

import jp.co.cyrera.backlog.entity.Space;
import jp.co.cyrera.backlog.support.PackageLicence;

public interface PackageLicenceService {

    public void update(Space space, String defaultPackageName);

    public PackageLicence get();
}
