/*
 * Serializable pair of a cast member's name and role, set once by the constructor and then only
 * readable.
 */
package com.solnelix.models;

import java.io.Serializable;

public class Cast implements Serializable{

	private String name;
	private String role;
	
	public String getName() {
		return this.name;
	}
	public String getRole() {
		return this.role;
	}
	public Cast(String name, String role) {
		super();
		this.name = name;
		this.role = role;
	}
	
	
	
	
}
