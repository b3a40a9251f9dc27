/*
 * Names the two login methods, each a fixed value with a display name. The private constructor
 * keeps these the only instances.
 */
package jp.co.cyrera.backlog.entity;

import java.io.Serializable;

public class AuthType implements Serializable{
	
	private static final long serialVersionUID = 7453584542229664872L;
	
	public final static AuthType BACKLOG = new AuthType(0, "Backlog");
	public final static AuthType ACTIVE_DIRECTORY = new AuthType(1, "Active Directory");
	
	
	private Integer value;
	private String name;
	
	
	/**
	 * Maps 0 and 1 to their names; null or any other value gives an empty string.
	 */
	public static String getAuthTypeName(Integer authType) {
		if (authType == null) return "";
		
		switch (authType) {
			case 0:
				return BACKLOG.getName();
				
			case 1:
				return ACTIVE_DIRECTORY.getName();

			default:
				return "";
		}
	}


	private AuthType(Integer value, String name) {
		this.value = value;
		this.name = name;
	}
	
	
	public Integer getValue() {
		return value;
	}


	public String getName() {
		return name;
	}
	
	
}
