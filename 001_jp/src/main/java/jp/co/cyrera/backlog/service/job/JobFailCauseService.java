package jp.co.cyrera.backlog.service.job;

import jp.co.cyrera.backlog.entity.JobFailCause;

/**
 * ジョブの失敗原因関連サービス
 */
public interface JobFailCauseService {

	/**
	 * 失敗原因を登録する
	 * 
	 * @param jobFailCause 失敗原因
	 */
	void insert(JobFailCause jobFailCause);

}
