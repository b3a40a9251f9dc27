/*
 * Stand-in for S2Dao's BeanMetaData (not served by any registry): the metadata of a DAO's BEAN;
 * callers read its table name (the bean's TABLE constant, else its class name in snake case).
 */
package org.seasar.dao;

public interface BeanMetaData {

	String getTableName();
}
