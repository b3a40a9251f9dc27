/*
 * Before an intercepted DAO call runs, assigns the next per-project key id to a first argument
 * that implements MaxIdentity. It reads the counter row for that project, with a row lock, from
 * the table named max_<entity table>_identity. The new key is one more than the larger of that
 * counter and the highest key_id already in the entity table. The value is written back by
 * inserting or updating the counter row and is then stored on the entity. Calls whose first
 * argument is not a MaxIdentity pass straight through.
 */
package jp.co.cyrera.backlog.dao.aop;

import java.math.BigDecimal;

import javax.sql.DataSource;

import jp.co.cyrera.backlog.entity.Entity;
import jp.co.cyrera.backlog.entity.MaxIdentity;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.seasar.dao.DaoMetaData;
import org.seasar.dao.DaoMetaDataFactory;
import org.seasar.extension.jdbc.UpdateHandler;
import org.seasar.extension.jdbc.impl.BasicSelectHandler;
import org.seasar.extension.jdbc.impl.BasicUpdateHandler;
import org.seasar.extension.jdbc.impl.ObjectResultSetHandler;

public class MaxIdentityInterceptor implements MethodInterceptor {
    private DaoMetaDataFactory daoMetaDataFactory;

    private DataSource dataSource;

    public void setDaoMetaDataFactory(DaoMetaDataFactory daoMetaDataFactory) {
        this.daoMetaDataFactory = daoMetaDataFactory;
    }

    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    public Object invoke(MethodInvocation invocation) throws Throwable {
        // The key is set before proceed so that the write that follows carries it.
        setIndentityToEntity(invocation);
        return invocation.proceed();
    }

    private void setIndentityToEntity(MethodInvocation invocation) {
        MaxIdentity identity = getMaxIdentityEntity(invocation);

        if (identity != null) {
            // The table name comes from the DAO's bean metadata, so the intercepted object must be
            // a DAO that the metadata factory can describe.
            DaoMetaData metaData = this.daoMetaDataFactory.getDaoMetaData(invocation.getThis().getClass());
            String tableName = metaData.getBeanMetaData().getTableName();
            String maxIdentityTableName = "max_" + tableName + "_identity";

            Integer maxCondition = identity.getMaxCondition();
            Integer updatedUserId = null;
            // updatedUserId stays null when the argument is not an Entity, and it is written as
            // both the created and the updated user.
            if (identity instanceof Entity) {
                Entity entity = (Entity)identity;
                updatedUserId = entity.getUpdatedUserId();
            }

            Integer maxKeyId = getCurrentMaxIdentity(maxIdentityTableName, maxCondition);

            // With no counter row yet, the next id comes from key_id in the entity table alone and
            // a new counter row is inserted; otherwise the existing row is updated.
            if (maxKeyId == null) {
                maxKeyId = getNextIdentity(maxKeyId, tableName, maxCondition);
                insertMaxIdentity(maxIdentityTableName, maxCondition, updatedUserId, maxKeyId);
            } else {
                maxKeyId = getNextIdentity(maxKeyId, tableName, maxCondition);
                updateMaxIdentity(maxIdentityTableName, maxCondition, updatedUserId, maxKeyId);
            }

            identity.setKeyId(maxKeyId);
        }
    }

    /**
     * The projectId parameter receives the max condition, and updatedUserId fills both user
     * columns of the new counter row.
     */
    private void insertMaxIdentity(String tableName, Integer projectId, Integer updatedUserId, Integer maxKeyId) {
        String sql = new StringBuilder("insert into ")
                .append(tableName).append(" (max_key_id,created,project_id,created_user_id,updated_user_id) values(?,now(),?,?,?)")
                .toString();

        UpdateHandler handler = new BasicUpdateHandler(dataSource, sql);
        handler.execute(new Object[] { maxKeyId, projectId, updatedUserId, updatedUserId });
    }

    private void updateMaxIdentity(String tableName, Integer projectId, Integer updatedUserId, Integer maxKeyId) {
        String sql = new StringBuilder("update ").append(tableName)
                .append(" set max_key_id = ?, updated_user_id = ?")
                .append(" where project_id = ?").toString();

        UpdateHandler handler = new BasicUpdateHandler(dataSource, sql);
        // The type array makes the handler bind all three values as BigDecimal.
        handler.execute(new Object[] { maxKeyId, updatedUserId, projectId },
                new Class[] { BigDecimal.class, BigDecimal.class, BigDecimal.class });
    }

    /**
     * Uses select ... for update, so the counter row stays locked for the rest of the surrounding
     * transaction and concurrent inserts for the same project wait. Returns null when the project
     * has no counter row.
     */
    private Integer getCurrentMaxIdentity(String tableName, Integer maxCondition) {
        BasicSelectHandler handler = new BasicSelectHandler();
        handler.setDataSource(dataSource);
        handler.setResultSetHandler(new ObjectResultSetHandler());
        handler.setSql(new StringBuilder("select max_key_id from ").append(tableName).append(" where project_id = ?")
                .append(" for update").toString());

        Object obj = handler.execute(new Object[] { maxCondition });
        if (obj == null) {
            return null;
        }
        return ((Integer)obj).intValue();
    }

    /**
     * Returns one past the larger of the stored counter and max(key_id). For example, a counter of
     * 7 with a highest key_id of 9 gives 10, no counter and no rows gives 1, and a counter of 7
     * with no rows gives 8.
     */
    private Integer getNextIdentity(Integer maxKeyId, String tableName, Integer projectId) {
        BasicSelectHandler handler = new BasicSelectHandler();
        handler.setDataSource(dataSource);
        handler.setResultSetHandler(new ObjectResultSetHandler());
        handler.setSql(new StringBuilder("select max(key_id) from ").append(tableName).append(" where project_id = ?")
                .toString());

        Object obj = handler.execute(new Object[] { projectId });

        if (obj == null && maxKeyId == null) {
            return 1;
        }
        if (obj == null) {
            return maxKeyId + 1;
        }
        if (maxKeyId == null) {
            return ((Integer)obj).intValue() + 1;
        }

        int next = Math.max(((Integer)obj).intValue(), maxKeyId.intValue());

        return next + 1;
    }

    /**
     * Returns the first argument only when it implements MaxIdentity; no arguments, or any other
     * type, gives null and no key is set.
     */
    private MaxIdentity getMaxIdentityEntity(MethodInvocation invocation) {
        if (invocation.getArguments().length == 0) {
            return null;
        }

        if (invocation.getArguments()[0] instanceof MaxIdentity) {
            return (MaxIdentity)invocation.getArguments()[0];
        }

        return null;
    }
}
