package jp.co.cyrera.backlog.service.job;

import java.util.Collection;

import jp.co.cyrera.backlog.entity.JobQueue;

/**
 * ジョブ関連サービス
 */
public interface JobQueueService {

	/**
	 * 指定されたジョブの情報をデータベース上に新規登録する
	 *
	 * @param job 登録するジョブの情報
	 */
	void insert(JobQueue job);

	/**
	 * 指定されたジョブの情報をデータベース上で更新する
	 * 
	 * @param job 更新するジョブの情報
	 * 
	 * @return 更新された行数
	 */
	int update(JobQueue job);

	/**
	 * 指定されたタイプのジョブを"WAITING"から
	 * "PROCESSING"へ更新して、更新したジョブを返す
	 * 
	 * @param type ジョブのタイプ
	 * @param maxUpdates 更新する最大のレコード数
	 * 
	 * @return DBで更新されたジョブ
	 */
	Collection<JobQueue> updateWaitingToProcessingFirstUpdated(String type, int maxUpdates);

	/**
	 * 指定したstatusのジョブキューの中で、ステータスが"DONE"か"FAIL"のものを取り出し、作成日からexpireDays日以上前のものを最大limit件削除する
	 *
	 * @param status 削除をするジョブキューのstatus
	 * @param expireDays 作成からexpireDays日を超えたジョブキューを削除の対象
	 * @param limit ジョブキューを削除する最大数
	 */
	void deleteExpireds(Integer status, int expireDays, int limit);

	/**
	 * 削除ジョブをキューに入れる
	 */
	void queueDeleteJobQueueJob();

	/**
	 * インデキシングタスクをキューに入れる
	 */
	void runIndexingTask();
}
