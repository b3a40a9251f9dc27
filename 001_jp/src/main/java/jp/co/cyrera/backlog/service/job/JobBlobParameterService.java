package jp.co.cyrera.backlog.service.job;

import java.io.InputStream;
import java.util.Map;

/**
 * ジョブキューとバイナリパラメータ関連サービス
 */
public interface JobBlobParameterService {

	/**
	 * Map形式のパラメータ群をDBに登録する
	 * 
	 * @param jobId           パラメータを登録するジョブのID
	 * @param parameterMap    ジョブから参照されるパラメータのMap
	 * @return 登録された行数
	 */
	int insertFromMap(Long jobId, Map<String, InputStream> parameterMap);

}
