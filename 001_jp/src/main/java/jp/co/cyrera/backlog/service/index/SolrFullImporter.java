package jp.co.cyrera.backlog.service.index;

/**
 * SOLRのデータのフルインポートを行ないます。
 *
 */
public interface SolrFullImporter {
    
    /**
     * Runs one full import of the Solr data per call.
     */
    public void execute();
    
}
