/*
 * Describes one show for a detail view: descriptive fields are fixed by the constructor, while
 * cast, images, seasons and genres are attached afterwards through setters. The three lists start
 * as empty ArrayLists, so getCast and getSeasons return an empty list rather than null until a
 * setter replaces them.
 */
package com.solnelix.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Show implements Serializable {

	private static final long serialVersionUID = -7858106989780742392L;
	
	private String programId;
	private String title;
	private int releaseYear;
	private String longSynopsis;
	private int duration;
	private String stype;
	private String status;
	private String rating;
	private String subTitle;
	/**
	 * Not a constructor parameter; stays an empty string until setGenres is called.
	 */
	private String genres = "";
	private int endYear;
	private String tvObjectId;
	private long autoId;
	private String imgDir;
	private String imgName;
	private String network;
	private List<Image> imageList = new ArrayList<Image>();
	private List<Season> seasons = new ArrayList<Season>();
	private List<Cast> cast = new ArrayList<Cast>();

	/**
	 * Returns the stored list itself, raw-typed, so changes made through it alter this Show.
	 */
	public List getCast() {
		return cast;
	}
	
	public int getDuration() {
		return duration;
	}
	
	public int getEndYear() {
		return endYear;
	}
	
	public String getImgDir()
	{
		return imgDir;
	}
	
	public String getImgName()
	{
		return imgName;
	}
	
	public String getLongSynopsis() {
		return longSynopsis;
	}

	public String getNetwork() {
		return network;
	}

	public String getProgramId() {
		return programId;
	}

	public String getRating() {
		return rating;
	}
	
	public int getReleaseYear() {
		return releaseYear;
	}

	public List<Season> getSeasons() {
		return seasons;
	}
	
	public String getStype() {
		return stype;
	}
	
	public String getTitle() {
		return title;
	}
	
	public String getTvObjectId()
	{
		return tvObjectId;
	}
	
	/**
	 * Stores the caller's list directly rather than a copy; passing null makes getCast return
	 * null.
	 */
	public void setCast(List cast) {
		this.cast = cast;
	}

	public void setGenres(String genres) {
		this.genres = genres;
	}
	
	public void setImageList(List imageList)
	{
		this.imageList = imageList;
	}
	
	/**
	 * Stores the argument itself; because the parameter is a raw List, element types are not
	 * checked here.
	 */
	public void setSeasons(List seasons)
	{
		this.seasons = seasons;
	}
	
	// Constructor to initialize all variables
	public Show(String programId, String title, int releaseYear, String longSynopsis, int duration, String stype, String status, String rating, String subTitle, int endYear, String tvObjectId, long autoId, String imgDir, String imgName, String network)
	{
		// Fills every field except genres and the three lists, which keep their initializer
		// values.
		this.programId = programId;
		this.title = title;
		this.releaseYear = releaseYear;
		this.longSynopsis = longSynopsis;
		this.duration = duration;
		this.stype = stype;
		this.status = status;
		this.rating = rating;
		this.subTitle = subTitle;
		this.endYear = endYear;
		
		this.tvObjectId = tvObjectId;
		this.autoId = autoId;
		this.imgDir = imgDir;
		this.imgName = imgName;
		this.network = network;
	}
}
