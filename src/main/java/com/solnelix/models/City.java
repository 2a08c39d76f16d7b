/*
 * Serializable city record pairing a numeric id with a name, both private with no constructor or
 * accessors assigning them.
 */
package com.solnelix.models;

import java.io.Serializable;

public class City implements Serializable{

	private static final long serialVersionUID = -7956463335876939244L;
	private int cityId;
	private String cityName;
	
	
}
