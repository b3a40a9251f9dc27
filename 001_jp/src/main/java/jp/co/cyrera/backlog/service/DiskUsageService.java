package jp.co.cyrera.backlog.service;

import jp.co.cyrera.backlog.dto.DiskUsageInfoDto;
import jp.co.cyrera.backlog.dto.ProjectDiskUsageInfoDto;

/**
 * Totals come back as int while the sizes passed in are long. The limit check and the usage update
 * are separate methods, so a caller must call each one it needs.
 */
public interface DiskUsageService {

	/**
	 * スペースごとの使用容量を取得する
	 * @param spaceId
	 */
	int getTotalDiskUsage(Integer spaceId);

	/**
	 * スペースの種別ごとの使用容量を取得する
	 * @param spaceId
	 * @param width
	 */
	DiskUsageInfoDto getDiskUsageOfSpace(Integer spaceId, int width);

	/**
	 * プロジェクトの種別ごとの使用容量を取得する
	 * @param projectId
	 * @param width
	 * @param spaceUsageInfo
	 */
	ProjectDiskUsageInfoDto getDiskUsageOfProject(Integer projectId, int width, DiskUsageInfoDto spaceUsageInfo);

	/**
	 * 種別ごとの使用量は制限値以内か
	 * @param spaceId
	 * @param type
	 * @param size
	 */
	void checkAddDiskUsageOf(Integer spaceId, int type, long size);

	/**
	 * 種別ごとの使用量を加算する
	 * @param projectId
	 * @param type
	 * @param size
	 */
	void addDiskUsageOf(Integer projectId, int type, long size);

}
