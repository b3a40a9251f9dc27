/*
 * Loads a job queue's binary parameters as a map from name to an open InputStream, read straight
 * from the database BLOBs. The connection, statement and result set are kept in fields rather than
 * closed after the query, because each stream reads from its BLOB and the job reads the streams
 * after the query returns. The caller must call close once it no longer needs the streams.
 */
package jp.co.cyrera.backlog.job.subscriber;

import java.io.InputStream;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.seasar.framework.util.ConnectionUtil;
import org.seasar.framework.util.ResultSetUtil;
import org.seasar.framework.util.StatementUtil;

public class JobBlobParameterSession {
    
    /**
     * The DATA column is aliased to DATA_BLOB, and the loop below reads it by that alias.
     */
    private static final String SELECT_SQL = "SELECT ID, NAME, DATA AS DATA_BLOB FROM job_blob_parameter WHERE JOB_QUEUE_ID = ?";
                                            
    private final DataSource dataSource;

    private Connection connection;
    
    private PreparedStatement preparedStatement;
    
    private ResultSet resultSet;
    
    /**
     * Caches the loaded map so that a second call returns the same streams and does not open
     * another connection.
     */
    private Map<String, InputStream> parameters = null;
    
    public JobBlobParameterSession(DataSource dataSource) {
        super();
        this.dataSource = dataSource;
    }

    public Map<String, InputStream> getParametersAsMap(Long jobQueueId)
            throws SQLException {
        
        // A repeat call returns the cached map, even if it was loaded for a different job queue
        // id.
        if (parameters != null) {
            return parameters;
        }
        
        Map<String, InputStream> parameters = new HashMap<String, InputStream>();
        
        // The connection is held in a field for close to release later; if a later step throws, it
        // stays open until close is called.
        this.connection = dataSource.getConnection();
        this.preparedStatement = this.connection.prepareStatement(SELECT_SQL);
        preparedStatement.setLong(1, jobQueueId);
        
        this.resultSet = preparedStatement.executeQuery();
        
        while (resultSet.next()) {
            String name = resultSet.getString("NAME");
            Blob dataBlob = resultSet.getBlob("DATA_BLOB");
            // streams stay open until this session is closed
            InputStream dataInputStream = dataBlob.getBinaryStream();
            parameters.put(name, dataInputStream);
        }
        
        this.parameters = parameters;
        return parameters;
    }

    /**
     * The result set is closed first, then the statement, then the connection, which ends every
     * stream handed out by getParametersAsMap.
     */
    public void close() {
        ResultSetUtil.close(resultSet);
        StatementUtil.close(this.preparedStatement);
        ConnectionUtil.close(this.connection);
    }
    
}
