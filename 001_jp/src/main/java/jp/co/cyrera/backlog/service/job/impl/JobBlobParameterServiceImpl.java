/*
 * Stores binary job parameters for one job queue entry by writing one job_blob_parameter row per
 * map entry in a single JDBC batch. All rows share the same job queue id and creation timestamp.
 * The method returns the summed batch update counts and wraps any SQLException in
 * SQLRuntimeException.
 */
package jp.co.cyrera.backlog.service.job.impl;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Map;

import javax.sql.DataSource;

import jp.co.cyrera.backlog.service.job.JobBlobParameterService;
import jp.co.cyrera.backlog.util.ClockWrapper;

import org.seasar.framework.exception.SQLRuntimeException;
import org.seasar.framework.util.ConnectionUtil;
import org.seasar.framework.util.StatementUtil;

/**
 * Implementation of {@link jp.co.cyrera.backlog.service.job.JobBlobParameterService}.
 */
public class JobBlobParameterServiceImpl implements JobBlobParameterService {

    private static final String INSERT_SQL =
            "INSERT INTO job_blob_parameter (JOB_QUEUE_ID, NAME, DATA, CREATED) VALUES(?, ?, ?, ?)";

    private DataSource dataSource;

    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    @Override
    public int insertFromMap(Long jobQueueId, Map<String, InputStream> blobParameters) {
        Connection con = null;
        PreparedStatement ps = null;
        try {
            con = dataSource.getConnection();
            ps = con.prepareStatement(INSERT_SQL);
            // Parameters 1 and 4 are bound once before the loop because they stay bound across
            // addBatch calls, so each batched row reuses them and only the name and data change
            // per entry.
            ps.setLong(1, jobQueueId);
            Timestamp current = new Timestamp(ClockWrapper.now().getTime());
            ps.setTimestamp(4, current);
            for (Map.Entry<String, InputStream> entry : blobParameters.entrySet()) {
                String name = entry.getKey();
                InputStream in = entry.getValue();
                // A null stream aborts the whole call before executeBatch runs, so none of the
                // rows already added to the batch are written by this statement.
                if (in == null) {
                    throw new IllegalArgumentException("InputStream is null in job parameter [" + name + "].");
                }
                ps.setString(2, name);
                ps.setBinaryStream(3, in);
                ps.addBatch();
            }
            int count = 0;
            int[] counts = ps.executeBatch();
            // The result is the sum of the per-row counts, so two entries that each report 1
            // return 2.
            for (int c : counts) {
                count = count + c;
            }
            return count;
        } catch (SQLException ex) {
            throw new SQLRuntimeException(ex);
        } finally {
            // The nested finally means the connection is still closed even if closing the
            // statement throws.
            try {
                StatementUtil.close(ps);
            } finally {
                ConnectionUtil.close(con);
            }
        }
    }
}
