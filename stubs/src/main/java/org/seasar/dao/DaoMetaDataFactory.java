/*
 * Stand-in for S2Dao's DaoMetaDataFactory (not served by any registry): hands out the metadata of
 * a DAO interface, looked up from the interface itself or from a proxy class implementing it.
 */
package org.seasar.dao;

public interface DaoMetaDataFactory {

	DaoMetaData getDaoMetaData(Class<?> daoClass);
}
