/*
 * Serializable TV guide entry with program ids and text, season and episode, start and end times
 * in epoch seconds, airing type, station identity and station image location. The full constructor
 * copies all eighteen arguments. The six-argument one keeps only the times, airing type, station
 * id, autoId and call sign, and sets the rest to "" or 0. The formatting getters turn the
 * second-based times into US-English date, weekday and clock strings in the JVM default time zone,
 * and each getter builds its own SimpleDateFormat.
 */
package com.solnelix.models;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class GuideListing implements Serializable{

	private static final long serialVersionUID = -225009964273463229L;
	private String parentProgramId;
	private String programId;
	private String title, subtitle, copyText;
	private int seasonNumber, episodeNumber;
	private long startTimeUTC, endTimeUTC; // epoch seconds
	private String airingType;
	private String category;
	private String tvObjectId;
	private String rating;
	private double stationNumber = 0;
	private String stationId;
	private long autoId;
	private String onScreenCallSign;
	
	private String stationImageDir, stationImageName;
	

//...CONSTRUCTOR	
	public GuideListing(String parentProgramId,
			String programId, 
			String title,
			String subtitle, 
			String copyText,
			int seasonNumber,
			int episodeNumber,
			long startTimeUTC,
			long endTimeUTC,
			String airingType,
			String category,
			String tvObjectId,
			String rating,
			String stationId,
			long autoId,
			String onScreenCallSign,
			String stationImageDir,
			String stationImageName){
		
		// stationNumber is not a constructor parameter, so it starts at zero.
		this.stationNumber = 0;
		
	
		this.parentProgramId = parentProgramId;
		this.programId = programId;
		this.title = title;
		this.subtitle = subtitle;
		this.copyText = copyText;
		this.seasonNumber = seasonNumber;
		this.episodeNumber = episodeNumber;
		this.startTimeUTC = startTimeUTC;
		this.endTimeUTC = endTimeUTC;
		this.airingType = airingType;
		this.category = category;
		this.tvObjectId = tvObjectId;
		this.rating = rating;
		this.stationId = stationId;
		this.autoId = autoId;
		this.onScreenCallSign = onScreenCallSign;
		this.stationImageDir = stationImageDir;
		this.stationImageName = stationImageName;
		
	}

	
	/**
	 * Builds a listing that carries only timing and station data; every text field is set to ""
	 * and season and episode to 0, so their getters return non-null values even though they were
	 * not passed in.
	 */
	public GuideListing(
			
			
				long startTimeUTC,
				long endTimeUTC,
				String airingType,
				String stationId,	
				long autoId,
				String onScreenCallSign				
			){
			
		
		
		this.parentProgramId = "";
		this.programId = "";
		this.title = "";
		this.subtitle = "";
		this.copyText = "";
		this.seasonNumber = 0;
		this.episodeNumber = 0;
		this.startTimeUTC = startTimeUTC;
		this.endTimeUTC = endTimeUTC;
		this.airingType = airingType;
		this.category = "";
		this.tvObjectId = "";
		this.rating = "";
		this.stationId = stationId;
		this.autoId = autoId;
		this.onScreenCallSign = onScreenCallSign;
		
		this.stationImageDir = "";
		this.stationImageName = "";
		

		


	}
	
//...END CONSTRUCTOR
	
	
	

	
//...All getters and setter	
	
	public void setOnScreenCallSign(String onScreenCallSign) {
		this.onScreenCallSign = onScreenCallSign;
	}
	/**
	 * This is the only way to give stationNumber a value other than 0, because neither constructor
	 * takes it.
	 */
	public void setStationNumber(double stationNumber) {
		this.stationNumber = stationNumber;
	}


	
	public String getAiringType() {
		return airingType;
	}
	public long getAutoId() {
		return autoId;
	}
	public String getCategory() {
		return category;
	}
	
	public String getCopyText() {
		return copyText;
	}
	public String getStartDateText(){
		// For example, a start of 86400 gives "Jan 2, 1970" when the default zone is UTC; the d
		// pattern prints the day without a leading zero.
		SimpleDateFormat sdf = new SimpleDateFormat("MMM d, yyyy", Locale.US);
		// Seconds times 1000 gives the milliseconds that Date expects; using long arithmetic keeps
		// this from overflowing for realistic timestamps.
		return sdf.format(new Date(this.startTimeUTC*1000));
	}
	public String getStartDayName(){
		// EEE gives the short US weekday, e.g. "Fri" for a start of 86400 in UTC.
		SimpleDateFormat sdf = new SimpleDateFormat("EEE", Locale.US);
		return sdf.format(new Date(this.startTimeUTC*1000));
	}
	public long getEndTimeUTC() {
		return endTimeUTC;
	}
	public int getEpisodeNumber() {
		return episodeNumber;
	}
	
	public String getStartTimeText(){
		// A 12-hour clock with a space before the marker, e.g. 75900 seconds (21:05 UTC) gives
		// "9:05 PM".
		SimpleDateFormat sdf = new SimpleDateFormat("h:mm a", Locale.US);
		return sdf.format(new Date(this.startTimeUTC*1000));
	}
	public String getStartTimeAmPm(){		
		SimpleDateFormat sdf = new SimpleDateFormat("h:mma", Locale.US);
		String time = sdf.format(new Date(this.startTimeUTC*1000));
		// Drops the trailing "M" of "AM"/"PM" and lowercases the rest, so "9:05PM" becomes
		// "9:05p"; this depends on US-locale output always ending in that M.
		time = time.substring(0, time.length() - 1).toLowerCase();
		
		return time;
	}
	public String getEndTimeAmPm(){		
		SimpleDateFormat sdf = new SimpleDateFormat("h:mma", Locale.US);
		String time = sdf.format(new Date(this.endTimeUTC*1000));
		// Applies the same trimming as getStartTimeAmPm, but to endTimeUTC.
		time = time.substring(0, time.length() - 1).toLowerCase();
		
		return time;
	}
	
	public String getStartClock(){		
		// A 24-hour, zero-padded clock, e.g. 75900 gives "21:05" in UTC; getEndClock does the same
		// for endTimeUTC.
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.US);
		return sdf.format(new Date(this.startTimeUTC*1000));		
	}
	
	public String getEndClock(){		
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.US);
		return sdf.format(new Date(this.endTimeUTC*1000));			
	}
	
	
	
 	public String getEndTimeText(){
		// Uses the same 12-hour pattern as getStartTimeText, applied to endTimeUTC.
		SimpleDateFormat sdf = new SimpleDateFormat("h:mm a", Locale.US);
		return sdf.format(new Date(this.endTimeUTC*1000));
	}
	public String getOnScreenCallSign() {
		return onScreenCallSign;
	}
	public String getParentProgramId() {
		return parentProgramId;
	}
	public String getProgramId() {
		return programId;
	}
	
	public String getRating() {
		return rating;
	}
	public int getSeasonNumber() {
		return seasonNumber;
	}
	public long getStartTimeUTC() {
		return startTimeUTC;
	}
	public String getStationId() {
		return stationId;
	}
	
	public double getStationNumber() {
		return stationNumber;
	}
	public String getSubtitle() {
		return subtitle;
	}
	public String getTitle() {
		return title;
	}
	public String getTvObjectId() {
		return tvObjectId;
	}
	
	
//...END getter / setters	
}
