/*
 * Handles project stamps: rows are read, inserted, updated and deleted through StampDao, while
 * file upload and URL building are delegated to StampStorage. Adding a stamp takes three ordered
 * steps: insert a row with an empty url, upload the file, then update the row with the stored url.
 */
package jp.co.cyrera.backlog.service.impl;

import java.io.File;
import java.util.List;

import jp.co.cyrera.backlog.dao.StampDao;
import jp.co.cyrera.backlog.entity.Project;
import jp.co.cyrera.backlog.entity.Stamp;
import jp.co.cyrera.backlog.service.StampService;
import jp.co.cyrera.backlog.service.StampStorage;

public class StampServiceImpl implements StampService {
	private StampDao stampDao;
	private StampStorage stampStorage;

	public void setStampDao(StampDao stampDao) {
		this.stampDao = stampDao;
	}

	public void setStampStorage(StampStorage stampStorage) {
		this.stampStorage = stampStorage;
	}

	@Override
	public Stamp getStampById(Integer id) {
		return this.stampDao.getStampById(id);
	}

	@Override
	public List<Stamp> getStampByProjectId(Integer projectId) {
		return this.stampDao.getStampByProjectId(projectId);
	}

	@Override
	public Stamp addStamp(Project project, File file) {
		Stamp stamp = new Stamp();
		stamp.setProjectId(project.getId());
		stamp.setUrl("");
		// The insert comes first because the storage path contains the new id. If store throws,
		// the update below is skipped and the row keeps its empty url.
		stampDao.insert(stamp); // RDBにIDを発番する
		Stamp fileStored = stampStorage.store(stamp, file, project.getSpaceId()); // ファイルをアップロードする
		stampDao.update(fileStored);
		return fileStored;
	}

	@Override
	public void deleteStamp(Stamp stamp) {
		stampDao.delete(stamp);
	}

	@Override
	public String resolveStampUrl(Stamp stamp) {
		return stampStorage.resolveStampUrl(stamp);
	}
}
