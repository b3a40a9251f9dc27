/*
 * Gives an entity a Long id, with a constant naming it.
 */
package jp.co.cyrera.backlog.entity;

public interface BigIdentity {
	
	String id_ID = "identity";
	
	Long getId();
	
	void setId(Long id);
	
}
