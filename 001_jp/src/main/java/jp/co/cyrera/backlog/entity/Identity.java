/*
 * Gives an entity an Integer id, with a constant naming it.
 */
package jp.co.cyrera.backlog.entity;

public interface Identity {
	
	String id_ID = "identity";
	
	Integer getId();
	
	void setId(Integer id);
	
}
