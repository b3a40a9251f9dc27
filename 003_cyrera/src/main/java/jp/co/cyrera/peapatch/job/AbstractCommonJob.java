/*
 * Base job that keeps the result name a subclass returns when its work succeeds.
 */
package jp.co.cyrera.peapatch.job;

/**
 * PeapatchアプリケーションのJobを実装するベースとなる共通クラス
 *
 */
public abstract class AbstractCommonJob extends AbstractJob {

    protected String success;

    public AbstractCommonJob(String success) {
        this.success = success;
    }
}
