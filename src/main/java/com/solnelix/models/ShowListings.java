/*
 * Bundles the airings of one show on one station with the show's object id and image location. All
 * fields are set once by the constructor, and getListings returns the stored raw list itself
 * rather than a copy.
 */
package com.solnelix.models;

import java.io.Serializable;
import java.util.List;

public class ShowListings implements Serializable {

	private static final long serialVersionUID = -7565013894159243201L;
	
	private String tvObjectId;
	private String stationId;
	private String showImgDir;
	private String showImgName;
	private List<Program> listings;

	public List getListings() {
		return listings;
	}

	public String getStationId() {
		return stationId;
	}
	
	public String getTvObjectId()
	{
		return tvObjectId;
	}
	
	public ShowListings(String tvObjectId, String stationId, String showImgDir, String showImgName, List listings)
	{
		this.tvObjectId = tvObjectId;
		this.stationId = stationId;
		this.showImgDir = showImgDir;
		this.showImgName = showImgName;
		this.listings = listings;
	}

}
