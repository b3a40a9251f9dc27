package jp.co.cyrera.backlog.service.job;

import java.util.Map;

/**
 * ジョブのパラメータ関連サービス
 */
public interface JobParameterService {

    /**
     * Map形式のパラメータ群をDBに登録する
     * 
     * @param jobId           パラメータを登録するジョブのID
     * @param parameterMap    ジョブから参照されるパラメータのMap
     */
    void insertFromMap(Long jobId, Map<String, String> parameterMap);

    /**
     * 指定されたジョブに関連するパラメータ群をMapで返す
     *
     * @param jobId パラメータを参照するジョブのID
     * @return Keyがパラメータ名でValueがパラメータ値のMap
     */
    Map<String, String> getParametersAsMap(Long jobId);

}
