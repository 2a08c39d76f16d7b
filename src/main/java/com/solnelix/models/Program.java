/*
 * Serializable, mutable program record with ids, title, subtitle, airing type, category, rating,
 * season, episode, start and end times and an auto id, plus a list position. Both constructors
 * fill the same fourteen data fields, the no-arg one with "" and 0 and the other from its
 * arguments. Neither constructor sets realPositionInList, so it stays 0 until
 * setRealPositionInList is called. The time getters format the second-based times as US 12-hour or
 * 24-hour clock text in the JVM default time zone.
 */
package com.solnelix.models;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Program implements Serializable{

	private static final long serialVersionUID = 5369575041660644765L;
	
	private String programId;
	private String programTitle;
	private String programSubtitle;
	private String programAiringType;
	private String programCategory;
	private String programRating;
	private int season;
	private int episode;
	/**
	 * startTime and endTime are epoch seconds, since each formatter multiplies them by 1000 to get
	 * the milliseconds that Date uses.
	 */
	private long startTime;
	private long endTime;
	private String tvObjectId;
	private String stationId;
	private String parentProgramId;
	private long programAutoId;	
	/**
	 * Set only through setRealPositionInList; both constructors leave it at 0.
	 */
	private int realPositionInList = 0;
	
	/**
	 * With empty strings and zeros, the getters never return null on a freshly built Program,
	 * although the setters can still store null.
	 */
	public Program(){
		this.programId = "";
		this.programTitle = "";
		this.programSubtitle = "";
		this.programAiringType = "";
		this.programCategory = "";
		this.programRating = "";
		this.season = 0;
		this.episode = 0;
		this.startTime = 0;
		this.endTime = 0;
		this.tvObjectId = "";	
		this.stationId = "";	
		this.parentProgramId = "";
		this.programAutoId = 0;
	}
	
	public void setProgramId(String programId) {
		this.programId = programId;
	}

	public void setProgramRating(String programRating) {
		this.programRating = programRating;
	}

	public void setProgramSubtitle(String programSubtitle) {
		this.programSubtitle = programSubtitle;
	}

	public void setProgramTitle(String programTitle) {
		this.programTitle = programTitle;
	}

	/**
	 * The position is stored as given, and nothing in this class checks it against a list's size.
	 */
	public void setRealPositionInList(int realPositionInList) {
		this.realPositionInList = realPositionInList;
	}

	public void setSeason(int season) {
		this.season = season;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public void setStationId(String stationId) {
		this.stationId = stationId;
	}

	public void setTvObjectId(String tvObjectId) {
		this.tvObjectId = tvObjectId;
	}

	public long getEndTime() {
		return endTime;
	}
	public int getEpisode() {
		return episode;
	}
	
	public String getStartTimeText(){
		// For example, a startTime of 75900 gives "9:05 PM" when the default zone is UTC; a new
		// formatter per call keeps SimpleDateFormat instances from being shared.
		SimpleDateFormat sdf = new SimpleDateFormat("h:mm a", Locale.US);
		return sdf.format(new Date(this.startTime*1000));
	}
	
	public String getStartClock(){		
		// A 24-hour, zero-padded clock: 75900 gives "21:05" in UTC, and getEndClock does the same
		// for endTime.
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.US);
		return sdf.format(new Date(this.startTime*1000));		
	}
	
	public String getEndClock(){		
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.US);
		return sdf.format(new Date(this.endTime*1000));			
	}
	


	public String getEndTimeText(){
		// Uses the same 12-hour pattern as getStartTimeText, applied to endTime; an endTime left
		// at 0 prints the epoch instant, e.g. "12:00 AM" in UTC.
		SimpleDateFormat sdf = new SimpleDateFormat("h:mm a", Locale.US);
		return sdf.format(new Date(this.endTime*1000));
	}
	public String getParentProgramId() {
		return parentProgramId;
	}
	
	public String getProgramAiringType() {
		return programAiringType;
	}
	
	public long getProgramAutoId() {
		return programAutoId;
	}
	
	public String getProgramCategory() {
		return programCategory;
	}
 
	public String getProgramId() {
		return programId;
	}
	
	public String getProgramRating() {
		return programRating;
	}
	public String getProgramSubtitle() {
		return programSubtitle;
	}
	public String getProgramTitle() {
		return programTitle;
	}
	public int getRealPositionInList() {
		return realPositionInList;
	}
	public int getSeason() {
		return season;
	}
	public long getStartTime() {
		return startTime;
	}
	public String getStationId() {
		return stationId;
	}
	public String getTvObjectId() {
		return tvObjectId;
	}
	
	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}
	public void setEpisode(int episode) {
		this.episode = episode;
	}
	public void setParentProgramId(String parentProgramId) {
		this.parentProgramId = parentProgramId;
	}
	public void setProgramAiringType(String programAiringType) {
		this.programAiringType = programAiringType;
	}
	public void setProgramAutoId(long programAutoId) {
		this.programAutoId = programAutoId;
	}
	public void setProgramCategory(String programCategory) {
		this.programCategory = programCategory;
	}
	
	/**
	 * Stores each argument as given without checks, so endTime may come before startTime and null
	 * strings pass straight through to the getters.
	 */
	public Program(String programId, String programTitle, String programSubtitle, String programAiringType,
			String programCategory, String programRating, int season, int episode, long startTime, long endTime,
			String tvObjectId, String stationId, String parentProgramId, long programAutoId) {
		
		this.programId = programId;
		this.programTitle = programTitle;
		this.programSubtitle = programSubtitle;
		this.programAiringType = programAiringType;
		this.programCategory = programCategory;
		this.programRating = programRating;
		this.season = season;
		this.episode = episode;
		this.startTime = startTime;
		this.endTime = endTime;
		this.tvObjectId = tvObjectId;
		this.stationId = stationId;
		this.parentProgramId = parentProgramId;
		this.programAutoId = programAutoId;
	}
	
	

	
	
}
