/*
 * Serializable pairing of a tab title with a raw Class reference, both private fields with no
 * accessors.
 */
package com.solnelix.models;

import java.io.Serializable;

public class GuideTab implements Serializable{

	private static final long serialVersionUID = -4207248801394178966L;
	
	private String title;
	private Class className;

}
