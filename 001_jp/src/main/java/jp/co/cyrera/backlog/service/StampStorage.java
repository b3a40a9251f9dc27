/*
 * Declares stamp file storage per space: store, delete and URL resolution. store names the
 * unchecked IllegalStateException in its throws clause.
 */
package jp.co.cyrera.backlog.service;

import java.io.File;

import jp.co.cyrera.backlog.entity.Stamp;

public interface StampStorage {

	public String resolveStampUrl(Stamp stamp);

	public Stamp store(Stamp stamp, File file, Integer spaceId) throws IllegalStateException;

	public void delete(Stamp stamp);
}
