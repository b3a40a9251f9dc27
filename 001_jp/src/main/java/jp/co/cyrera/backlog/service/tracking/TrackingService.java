/*
 * Looks up storage usage and record counts for one space by id.
 */
package jp.co.cyrera.backlog.service.tracking;

public interface TrackingService {
  public SpaceStats getSpaceStats(Integer spaceId);
}
