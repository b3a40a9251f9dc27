/*
 * Contract that runs indexing for one given space and can be shut down.
 */
package jp.co.cyrera.backlog.service.index;

import jp.co.cyrera.backlog.entity.Space;

public interface IndexingSpaceExecutor {

	public void execute(Space space);

	public void shutdown();

}
