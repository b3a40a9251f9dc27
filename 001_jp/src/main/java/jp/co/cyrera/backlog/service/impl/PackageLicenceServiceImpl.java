/*
 * Applies a licence key to a space. update decodes the key with LicenceKeyUtil, checks that it
 * names the same space key, and copies its values into the PackageLicence field. It then writes
 * them into the space's Licence row and SpaceContact and attaches both to the Space object. get
 * returns that same PackageLicence object, so callers see whatever update last stored there.
 */
package jp.co.cyrera.backlog.service.impl;

import jp.co.cyrera.backlog.BacklogRuntimeException;
import jp.co.cyrera.backlog.dao.LicenceDao;
import jp.co.cyrera.backlog.dao.SpaceContactDao;
import jp.co.cyrera.backlog.dto.LicenceKeyDto;
import jp.co.cyrera.backlog.entity.Licence;
import jp.co.cyrera.backlog.entity.Space;
import jp.co.cyrera.backlog.entity.SpaceContact;
import jp.co.cyrera.backlog.service.PackageLicenceService;
import jp.co.cyrera.backlog.support.PackageLicence;
import jp.co.cyrera.backlog.util.LicenceKeyUtil;

public class PackageLicenceServiceImpl extends BaseService implements PackageLicenceService {

  private LicenceDao licenceDao;
  private SpaceContactDao spaceContactDao;
  private PackageLicence packageLicence;

  public void setLicenceDao(LicenceDao licenceDao) {
    this.licenceDao = licenceDao;
  }

  public void setSpaceContactDao(SpaceContactDao spaceContactDao) {
    this.spaceContactDao = spaceContactDao;
  }

  public void setPackageLicence(PackageLicence packageLicence) {
    this.packageLicence = packageLicence;
  }

  @Override
  public void update(Space space, String licenceKey) {
    // A null space or key is rejected outside the try block, so the IllegalArgumentException
    // reaches the caller unwrapped.
    if (space != null && licenceKey != null) {
      try {
        LicenceKeyDto licenceKeyDto = LicenceKeyUtil.cryptanalyze(licenceKey);
        // A key whose decoded DTO reports isEmpty() is rejected with the same message as every
        // other failure in this method.
        if (licenceKeyDto.isEmpty()) {
          throw new BacklogRuntimeException("err.invalid.licenceKey");
        }
        if (!licenceKeyDto.getSpaceKey().equals(space.getKey())) {
          log.warn("スペースキーが一致しないライセンスキーを入力しました [spaceKey="
              + licenceKeyDto.getSpaceKey() + "]");
          throw new BacklogRuntimeException("err.invalid.licenceKey");
        }
        packageLicence.setLicencedName(licenceKeyDto.getLicencedName());
        packageLicence.setUserLimit(licenceKeyDto.getUserLimit());
        packageLicence.setExpireDate(licenceKeyDto.getExpireDate());
        packageLicence.setSharedFile(licenceKeyDto.getSharedFile());
        packageLicence.setSubversion(licenceKeyDto.getSubversion());
        packageLicence.setGit(licenceKeyDto.getGit());

        // The space must already have a Licence row; this method only updates it and never creates
        // one.
        Licence licence = licenceDao.findBySpaceId(space.getId());
        if (licence == null) {
          throw new BacklogRuntimeException("err.invalid.licenceKey");
        }
        licence.setKey(licenceKey);
        // Flags missing from the key (null Boolean) count as false, and external Subversion access
        // is always set equal to the Subversion flag.
        licence.setSubversion(packageLicence.getSubversion() != null ? packageLicence
            .getSubversion().booleanValue() : false);
        licence.setSubversionExternal(licence.isSubversion());
        licence
            .setFileSharing(packageLicence.getSharedFile() != null ? packageLicence.getSharedFile()
                .booleanValue() : false);
        licence.setGit(packageLicence.getGit() != null ? packageLicence.getGit().booleanValue()
            : false);
        licence.setLimitDate(packageLicence.getExpireDate());
        licenceDao.update(licence);

        space.setLicence(licence);

        // The contact is named after the licensed name: it is inserted when the space has none and
        // renamed otherwise.
        SpaceContact spaceContact = spaceContactDao.findBySpaceId(space.getId());
        if (spaceContact == null) {
          spaceContact = new SpaceContact();
          spaceContact.setSpaceId(space.getId());
          spaceContact.setName(packageLicence.getLicencedName());
          spaceContactDao.insert(spaceContact);
        } else {
          spaceContact.setName(packageLicence.getLicencedName());
          spaceContactDao.update(spaceContact);
        }
        space.setSpaceContact(spaceContact);

      } catch (Exception e) {
        // Any exception raised inside the try, including the rejections above, is logged and
        // rethrown as err.invalid.licenceKey, so callers get one message for every failure cause.
        log.error("ライセンスキーの更新に失敗しました", e);
        throw new BacklogRuntimeException("err.invalid.licenceKey");
      }
    } else {
      throw new IllegalArgumentException("space or licenceKey is null.");
    }
  }

  public PackageLicence get() {
    return packageLicence;
  }

}
