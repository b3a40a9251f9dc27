/*
 * Reads and writes the free-text information of a space, keyed by the space's id.
 * getSpaceInformation returns whatever the DAO finds, which can be null before the first update.
 * updateSpaceInformation loads the row and then either inserts a new one or overwrites its
 * content.
 */
package jp.co.cyrera.backlog.service.impl;

import jp.co.cyrera.backlog.dao.SpaceInformationDao;
import jp.co.cyrera.backlog.entity.Space;
import jp.co.cyrera.backlog.entity.SpaceInformation;
import jp.co.cyrera.backlog.service.SpaceInformationService;

/**
 * One space_information row per space, created on the first update.
 */
public class SpaceInformationServiceImpl extends BaseService implements SpaceInformationService {

	private SpaceInformationDao spaceInformationDao;

	public void setSpaceInformationDao(SpaceInformationDao spaceInformationDao) {
		this.spaceInformationDao = spaceInformationDao;
	}

	@Override
	public SpaceInformation getSpaceInformation(Space space) {
		return spaceInformationDao.findBySpaceId(space.getId());
	}

	@Override
	public void updateSpaceInformation(Space space, String information) {
		SpaceInformation info = spaceInformationDao.findBySpaceId(space.getId());
		// No row yet: a new one is built with the space id and the content.
		if (info == null) {
			info = new SpaceInformation();
			info.setSpaceId(space.getId());
			info.setContent(information);
			spaceInformationDao.insert(info);
		} else {
			// Only the content changes; the other fields of the loaded row are written back as
			// read.
			info.setContent(information);
			spaceInformationDao.update(info);
		}
	}
}
