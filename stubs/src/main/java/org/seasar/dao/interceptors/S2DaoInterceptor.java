// Stand-in for S2Dao's S2DaoInterceptor (not served by any registry): the implementation of every
// DAO interface declared as a dicon component with this aspect. It never proceeds: it runs the SQL
// of the invoked method (see org.seasar.dao.impl.DaoMetaDataImpl) on the DAO found from getThis().
package org.seasar.dao.interceptors;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.seasar.dao.DaoMetaDataFactory;
import org.seasar.dao.impl.DaoMetaDataFactoryImpl;

public class S2DaoInterceptor implements MethodInterceptor {

	private DaoMetaDataFactory daoMetaDataFactory;

	public void setDaoMetaDataFactory(DaoMetaDataFactory daoMetaDataFactory) {
		this.daoMetaDataFactory = daoMetaDataFactory;
	}

	public Object invoke(MethodInvocation invocation) throws Throwable {
		Object dao = invocation.getThis();
		return DaoMetaDataFactoryImpl.invoke(daoMetaDataFactory.getDaoMetaData(dao != null ? dao.getClass()
				: invocation.getMethod().getDeclaringClass()), invocation.getMethod(), invocation.getArguments());
	}
}
