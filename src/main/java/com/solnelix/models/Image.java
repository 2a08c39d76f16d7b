/*
 * Serializable image descriptor with directory, file name, pixel width and height and a type
 * string, all set once by the constructor and held in package-private fields with no getters.
 */
package com.solnelix.models;

import java.io.Serializable;

public class Image implements Serializable{
	private static final long serialVersionUID = 6818165573740492880L;
	String imgDir;
	String imgName;
	int imgWidth;
	int imgHeight;
	String vhType;
	
	public Image(String imgDir, String imgName, int imgWidth, int imgHeight,
			String vhType) {
		
		this.imgDir = imgDir;
		this.imgName = imgName;
		this.imgWidth = imgWidth;
		this.imgHeight = imgHeight;
		this.vhType = vhType;
	}		
}
