package jp.co.cyrera.backlog.service;

import java.util.List;

import jp.co.cyrera.backlog.entity.Version;

/**
 * 発生バージョン/マイルストーンの取得と追加・更新・削除。追加・更新・削除はプロジェクトの更新情報にも記録する。
 */
public interface VersionService {

	public Version getVersion(Integer id);

	public List<Version> getVersions(Integer projectId);

	/**
	 * @return バージョン名でソートされたバージョン一覧
	 */
	public List<Version> findByConditionOrderByName(Integer[] versionIds);

	/**
	 * @return 指定の ID のうち、いまも存在するバージョンの ID
	 */
	public List<Integer> getExistVersionIds(List<Integer> versionIds);

	public void createVersion(Version version);

	/**
	 * @param oldVersion 更新前の状態。null のとき (並び順の変更など) は更新情報を記録しない。
	 */
	public void updateVersion(Version version, Version oldVersion);

	/**
	 * @return 削除したバージョンを発生バージョンかマイルストーンに持っていた課題の ID
	 */
	public List<Integer> deleteVersion(Version version);
}
