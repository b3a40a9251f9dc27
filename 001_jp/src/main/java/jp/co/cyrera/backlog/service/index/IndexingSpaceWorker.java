/*
 * A Runnable given its space and the index service through two setters, then run.
 */
package jp.co.cyrera.backlog.service.index;

import jp.co.cyrera.backlog.entity.Space;
import jp.co.cyrera.backlog.service.IndexService;

public interface IndexingSpaceWorker extends Runnable {

	public void setSpace(Space space);

	public void setIndexService(IndexService indexService);

}
