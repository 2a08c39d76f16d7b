/*
 * Serializable episode record with season and episode numbers, title, synopsis, air date, ids,
 * duration and a watched flag. The no-arg constructor sets empty strings and zeros, and the
 * nine-argument one stores its arguments as given. Neither constructor touches the watched flag,
 * which stays false until setWatched is called. After construction, only the season number,
 * episode number, tvObjectId and the flag have setters.
 */
package com.solnelix.models;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Episode implements Serializable{

	private static final long serialVersionUID = -4250692469254309734L;
	
	
	private int episodeNumber;
	private String longSynopsis;
	/**
	 * Epoch seconds, because getAirDateText multiplies by 1000 before building a Date; a value of
	 * 0 or less gives an empty date text.
	 */
	private long originalAirDate;
	private int seasonNumber;
	private String title;
	private String tvObjectId;
	private String programId;
	private int duration;
	private long autoId;
	

	private boolean isWatched = false;
	

	public Episode(){
		this.tvObjectId = "";
		this.programId = "";
		this.title= "";
		this.longSynopsis = "";
		this.duration = 0;
		this.originalAirDate = 0;
		this.seasonNumber = 0;
		this.episodeNumber = 0;
		this.autoId = 0;
	}
	
	public int getEpisodeNumber() {
		return this.episodeNumber;
	}
	public String getLongSynopsis() {
		return this.longSynopsis;
	}
	public long getOriginalAirDate() {
		return this.originalAirDate;
	}

	
	public String getAirDateText(){
		if(this.originalAirDate > 0){
			// Formats with US month names in the JVM default time zone; e.g. 86400 becomes
			// 86,400,000 ms and prints as "02 Jan. 1970" in UTC. A new formatter per call means no
			// SimpleDateFormat instance is shared between threads.
			SimpleDateFormat sdf = new SimpleDateFormat("dd MMM. yyyy", Locale.US);
			return sdf.format(new Date(this.originalAirDate*1000));
		}else{
			return "";
		}
	}
	
	
	public int getSeasonNumber() {
		return this.seasonNumber;
	}
	public String getTitle() {
		return this.title;
	}
	public String getTvObjectId() {
		return this.tvObjectId;
	}
	
	public boolean isWatched() {
		return this.isWatched;
	}
	
	public void setEpisodeNumber(int episodeNumber) {
		this.episodeNumber = episodeNumber;
	}
	public void setSeasonNumber(int seasonNumber) {
		this.seasonNumber = seasonNumber;
	}
	public void setTvObjectId(String tvObjectId) {
		this.tvObjectId = tvObjectId;
	}
	public void setWatched(boolean isWatched) {
		this.isWatched = isWatched;
	}
	
	
	public Episode(String tvObjectId, String programId, String title,	int duration, String longSynopsis, long originalAirDate, int seasonNumber, int episodeNumber, long autoId) {

		this.tvObjectId = tvObjectId;
		this.programId = programId;
		this.title = title;
		this.longSynopsis = longSynopsis;
		this.duration = duration;
		this.originalAirDate = originalAirDate;
		this.seasonNumber = seasonNumber;
		this.episodeNumber = episodeNumber;
		this.autoId = autoId;
	}
	

	
}
