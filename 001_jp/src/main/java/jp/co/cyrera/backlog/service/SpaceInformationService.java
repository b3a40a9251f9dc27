/*
 * Declares reading and updating the information text of a Space.
 */
package jp.co.cyrera.backlog.service;

import jp.co.cyrera.backlog.entity.Space;
import jp.co.cyrera.backlog.entity.SpaceInformation;

public interface SpaceInformationService {
    SpaceInformation getSpaceInformation(Space space);

    void updateSpaceInformation(Space space, String information);
}
