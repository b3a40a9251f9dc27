/*
 * Stand-in for S2Dao's DaoMetaData (not served by any registry): the metadata of one DAO
 * interface; callers read the metadata of its BEAN.
 */
package org.seasar.dao;

public interface DaoMetaData {

	BeanMetaData getBeanMetaData();
}
