/*
 * Serializable country record holding a numeric id, a name and a list of State entries, all
 * private with no accessors.
 */
package com.solnelix.models;

import java.io.Serializable;
import java.util.List;

public class Country implements Serializable{

	private static final long serialVersionUID = -4799795198973971794L;
	private int id;
	private String name;
	private List<State> states;
	
	
	
	
	
}
