/*
 * Declares sendStarsMail, with the SpaceDao injected by a setter.
 */
package jp.co.cyrera.backlog.service;

import jp.co.cyrera.backlog.dao.SpaceDao;

public interface StarMailService {

	public void setSpaceDao(SpaceDao spaceDao);

	public void sendStarsMail();
}
