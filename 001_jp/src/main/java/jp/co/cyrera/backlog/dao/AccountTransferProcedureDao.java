/*
 * Insert, update and delete for AccountTransferProcedure rows. BEAN, implicitly public static
 * final like every interface field, names that entity class.
 */
package jp.co.cyrera.backlog.dao;

import jp.co.cyrera.backlog.entity.AccountTransferProcedure;

public interface AccountTransferProcedureDao {

    final Class<?> BEAN = AccountTransferProcedure.class;

    public void insert(AccountTransferProcedure accountTransferProcedure);

    public void delete(AccountTransferProcedure accountTransferProcedure);

    public void update(AccountTransferProcedure accountTransferProcedure);
}
