/*
 * Holds one airing of a program together with the station and show-image details a listing needs,
 * and turns its start time into display strings. Five constructors build it: empty defaults, from
 * a Program, from another ProgramFull, from a Reminder, or from a full argument list, and each
 * decides which fields are carried over and which fall back to empty strings or zero. startTime is
 * kept in seconds, and every formatter multiplies it by 1000 before building a java.util.Date.
 * Formatting uses US-locale names in the default time zone, and the relative-date methods compare
 * against day boundaries that TimeUtils supplies as millisecond values.
 */
package com.solnelix.models;

import app.schedule.TimeUtils;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ProgramFull implements Serializable {

	/**
	 * Fixed so that serialized instances can still be read back while the field layout stays
	 * compatible; changing it makes previously serialized objects fail to deserialize.
	 */
	private static final long serialVersionUID = -4491029468680293969L;
	
	/**
	 * Both positions default to 0; they are changed by their setters or copied by the Reminder
	 * constructor, and the Program and copy constructors leave them at 0.
	 */
	private int realPositionInList = 0;
	private int realPositionInParentList = 0;
	private String programId;
	private String programTitle;
	private String programSubtitle;
	private String programAiringType;
	private String programCategory;
	private String programRating;
	private int season;
	private int episode;
	/**
	 * startTime is in seconds since the epoch, not milliseconds: every formatter below multiplies
	 * it by 1000 before building a Date.
	 */
	private long startTime;
	private long endTime;
	
	private String tvObjectId;
	private String stationId;
	private String parentProgramId;
	private long programAutoId;
	
	private double stationNumber;
	private String onScreenCallSign;
	private String stationImageDir;
	private String stationImageName;
	/**
	 * Starts as an empty string from this initializer and changes only through setStationName; no
	 * constructor sets or copies it.
	 */
	private String stationName = "";
	/** On a header copy, the program id the copy was made from. */
	private String originalProgramId;
	
	private String stype;
	private String genres;
	private String network;
	
	private int sduration;
	
	private String showImageDir;
	private String showImageName;
	
	// Constructor to initialize all variables with defaults
	public ProgramFull()
	{
		// Every String field except originalProgramId becomes an empty string and every number
		// zero, so getters on a fresh instance return "" rather than null; originalProgramId stays
		// null.
		programId = "";
		programTitle = "";
		programSubtitle = "";
		programAiringType = "";
		programCategory = "";
		programRating = "";
		season = 0;
		episode = 0;
		startTime = 0;
		endTime = 0;
		tvObjectId = "";
		stationId = "";
		parentProgramId = "";
		programAutoId = 0;
		stationNumber = 0.0;
		onScreenCallSign = "";
		stationImageDir = "";
		stationImageName = "";
		
		stype = "";
		genres = "";
		network = "";
		
		sduration = 0;
		
		showImageDir = "";
		showImageName = "";		
	}
	
	public String getShowImageName() {
		return showImageName;
	}

	public long getStartTime() 
	{
		return startTime;
	}
	
	public String getStationId()
	{
		return stationId;
	}
	
	public String getStationImageDir()
	{
		return stationImageDir;
	}
	
	public String getStationImageName()
	{
		return stationImageName;
	}	

	public double getStationNumber()
	{
		return stationNumber;
	}

	public String getStype()
	{
		return stype;
	}
	
	public String getTvObjectId()
	{
		return tvObjectId;
	}
	
	// Setter Methods
	
	public void setGenres(String genres) {
		// The only way to give genres a value other than empty: the Program, Reminder and
		// full-argument constructors set it to an empty string, and only the copy constructor
		// carries an existing value over.
		this.genres = genres;
	}

	public void setOnScreenCallSign(String onScreenCallSign)
	{
		this.onScreenCallSign = onScreenCallSign;
	}
	
	public void setProgramId(String programId)
	{
		this.programId = programId;
	}
	
	public void setProgramTitle(String programTitle)
	{
		this.programTitle = programTitle;
	}
	
	public void setRealPositionInList(int realPositionInList)
	{
		this.realPositionInList = realPositionInList;
	}	
	
	public void setRealPositionInParentList(int realPositionInParentList)
	{
		this.realPositionInParentList = realPositionInParentList;
	}
	
	public void setStationId(String stationId)
	{
		this.stationId = stationId;
	}
	
	public void setStationImageDir(String stationImageDir)
	{
		this.stationImageDir = stationImageDir;
	}

	public void setStationImageName(String stationImageName)
	{
		this.stationImageName = stationImageName;
	}

	public void setStationNumber(double stationNumber)
	{
		this.stationNumber = stationNumber;
	}

	public void setStationName(String stationName)
	{
		this.stationName = stationName;
	}

	public void setOriginalProgramId(String originalProgramId)
	{
		this.originalProgramId = originalProgramId;
	}

	/**
	 * Matches days by comparing formatted date strings rather than millisecond values, so any time
	 * of day on the same date counts; e.g. when today is Monday, a Wednesday program passes the
	 * range check, fails the yesterday, today and tomorrow tests, matches the end-of-day-two
	 * boundary and returns "Wednesday".
	 */
	public String getRelativeAirDate()
	{
		// Returns "YESTERDAY", "TODAY", "TOMORROW" or the weekday name for air dates from yesterday to two days from now, otherwise the full date string
	    DateFormat fullDateFormat = new SimpleDateFormat("MMMM d, yyyy", Locale.US);
	    DateFormat dayOfWeekFormat= new SimpleDateFormat("EEEE", Locale.US);
	    // Computed first because every branch either returns it or compares it against a
	    // boundary's formatted date.
	    String fullDate= fullDateFormat.format(new Date(startTime*1000));	    //Returns "May 10, 2013", "April 25, 2014", etc.;
	    		
		// Both boundaries are milliseconds, which is why startTime is multiplied by 1000 in the
		// check below; the range includes both ends.
		long startOfYesterday = TimeUtils.getStartOfYesterday();
		long endOfTwoDaysFromNow = TimeUtils.getEpochEndOfDayInTwoDays();
		
		// Check if program air time falls within the yesterday-to-two-days-from-now time frame
	    if (startTime*1000 >= startOfYesterday && startTime*1000 <= endOfTwoDaysFromNow)
	    {
	    	// If within range, check if program air date matches that of yesterday, today, tomorrow, or two days from now	    	
	    	if (fullDate.equals(fullDateFormat.format(new Date(startOfYesterday))))
	    	{
	    		return "YESTERDAY";
	    	}
	    	else if (fullDate.equals(fullDateFormat.format(new Date())))
	    	{
	    		return "TODAY";	
	    	}
	    	else if (fullDate.equals(fullDateFormat.format(new Date(TimeUtils.getStartOfTomorrow()))))
	    	{
	    		return "TOMORROW";
	    	}
	    	else if (fullDate.equals(fullDateFormat.format(new Date(endOfTwoDaysFromNow))))
	    	{
	    		// Only the day two days ahead is named by weekday; anything later lies outside the
	    		// range and gets the full date instead.
	    		return dayOfWeekFormat.format(new Date(startTime*1000));   //Returns "Monday", etc.
	    	}
	    	// If program air date is NOT yesterday, today, tomorrow, or two days from now
	    	else
	    	{
	    		// Reached only when the start lies inside the range but its date string matches
	    		// none of the four boundary dates.
	    		return fullDate;	// e.g. "June 11, 2013"
	    	}
	    }
	    // If program air date NOT yesterday, today, tomorrow, or two days from now
	    else
	    {
	    	return fullDate;
	    }
	}
	
	/**
	 * Same steps as getRelativeAirDate, but the date strings use the year-less "MMM d" form and
	 * the fallbacks are upper-cased, so a date outside the range prints with no year.
	 */
	public String getShortRelativeAirDate()
	{
		// Returns "YESTERDAY", "TODAY", "TOMORROW" or the weekday name for air dates from yesterday to two days from now, otherwise the upper-cased short date string
	    DateFormat fullDateFormat = new SimpleDateFormat("MMM d", Locale.US);
	    DateFormat dayOfWeekFormat= new SimpleDateFormat("EEEE", Locale.US);
	    String fullDate= fullDateFormat.format(new Date(startTime*1000));	    //Returns "May 10", "Apr 25", etc.;
	    		
		long startOfYesterday = TimeUtils.getStartOfYesterday();
		long endOfTwoDaysFromNow = TimeUtils.getEpochEndOfDayInTwoDays();
		
		// Check if program air time falls within the yesterday-to-two-days-from-now time frame
	    if (startTime*1000 >= startOfYesterday && startTime*1000 <= endOfTwoDaysFromNow)
	    {
	    	// If within range, check if program air date matches that of yesterday, today, tomorrow, or two days from now	    	
	    	if (fullDate.equals(fullDateFormat.format(new Date(startOfYesterday))))
	    	{
	    		return "YESTERDAY";
	    	}
	    	else if (fullDate.equals(fullDateFormat.format(new Date())))
	    	{
	    		return "TODAY";	
	    	}
	    	else if (fullDate.equals(fullDateFormat.format(new Date(TimeUtils.getStartOfTomorrow()))))
	    	{
	    		return "TOMORROW";
	    	}
	    	else if (fullDate.equals(fullDateFormat.format(new Date(endOfTwoDaysFromNow))))
	    	{
	    		// Unlike the fallbacks, the weekday name is returned in mixed case, not
	    		// upper-cased.
	    		return dayOfWeekFormat.format(new Date(startTime*1000));   //Returns "Monday", etc.
	    	}
	    	// If program air date is NOT yesterday, today, tomorrow, or two days from now
	    	else
	    	{
	    		return fullDate.toUpperCase();	// e.g. "JUN 11"
	    	}
	    }
	    // If program air date NOT yesterday, today, tomorrow, or two days from now
	    else
	    {
	    	return fullDate.toUpperCase();
	    }
	}
	
	
	
	// Getter Methods
	public long getEndTime() {
		return endTime;
	}

	public int getEpisode() {
		return episode;
	}
	
	public String getGenres() {
		return genres;
	}

	/**
	 * The US locale fixes the marker to "AM" or "PM"; a start at 21:05 local time gives "9:05 PM".
	 */
	public String getStartTimeWithMeridiem()
	{
	    // Convert Unix timestamp into Date object for formatting
		DateFormat meridiemTimeFormat= new SimpleDateFormat("h:mm a", Locale.US);	
	    return meridiemTimeFormat.format(new Date(startTime*1000));
	}	
	
	/**
	 * Formats with no space, e.g. "9:05PM", then drops the last character and lower-cases, giving
	 * "9:05p"; the US-locale marker is two letters, so removing one leaves its first letter.
	 */
	public String getShortMeridiemTime()
	{
	    DateFormat meridiemTimeFormat= new SimpleDateFormat("h:mma", Locale.US);	
	    String time = meridiemTimeFormat.format(new Date(startTime*1000));
	    return time.substring(0, time.length() - 1).toLowerCase();
	}

	/**
	 * 24-hour form with a leading zero on the hour, e.g. a 9:05 PM start gives "21:05" and 9:05 AM
	 * gives "09:05".
	 */
	public String getStartTime24Hour()
	{
	    DateFormat meridiemTimeFormat= new SimpleDateFormat("HH:mm", Locale.US);	
	    return meridiemTimeFormat.format(new Date(startTime*1000));
	}	
	
	/**
	 * Returns only the "AM" or "PM" marker for the start time.
	 */
	public String getStartMeridiem()
	{
	    DateFormat meridiemTimeFormat= new SimpleDateFormat("a", Locale.US);	
	    return meridiemTimeFormat.format(new Date(startTime*1000));
	}

	/**
	 * 12-hour time with no marker and no leading zero, e.g. "9:05"; pair it with getStartMeridiem
	 * to rebuild the full time.
	 */
	public String getStartTimeNoMeridiem()
	{
	    DateFormat meridiemTimeFormat= new SimpleDateFormat("h:mm", Locale.US);	
	    return meridiemTimeFormat.format(new Date(startTime*1000));
	}

	public String getNetwork() {
		return network;
	}	
	
	public String getOnScreenCallSign()
	{
		return onScreenCallSign;
	}
	
	public String getParentProgramId()
	{
		return parentProgramId;
	}
	
	public String getProgramAiringType() 
	{
		return programAiringType;
	}
	
	public long getProgramAutoId() {
		return programAutoId;
	}	

	public String getProgramCategory() 
	{
		return programCategory;
	}	
	
	public String getProgramId()
	{
		return programId;
	}
	
	public String getProgramRating()
	{
		return programRating;
	}
	
	public String getProgramSubtitle() {
		return programSubtitle;
	}
	
	public String getProgramTitle()
	{
		return programTitle;
	}
	
	public int getRealPositionInList() {
		return realPositionInList;
	}	
	
	public int getRealPositionInParentList() {
		return realPositionInParentList;
	}

	public int getSduration() {
		return sduration;
	}
	
	public int getSeason() 
	{
		return season;
	}
	
	public String getShowImageDir()
	{
		return showImageDir;
	}
	
	// Constructor building a ProgramFull from a Program
	public ProgramFull(Program program)
		{
			// Takes the schedule and identity fields from the Program; the station, descriptive
			// and show-image fields are reset to zero or empty, and of those only the station
			// fields and genres have setters here to fill them in later.
			this.programId = program.getProgramId();
			this.programTitle = program.getProgramTitle();
			this.programSubtitle = program.getProgramSubtitle();
			this.programAiringType = program.getProgramAiringType();
			this.programCategory = program.getProgramCategory();
			this.programRating = program.getProgramRating();
			this.season = program.getSeason();
			this.episode = program.getEpisode();
			this.startTime = program.getStartTime();
			this.endTime = program.getEndTime();
			this.tvObjectId = program.getTvObjectId();
			this.stationId = program.getStationId();
			this.parentProgramId = program.getParentProgramId();
			this.programAutoId = program.getProgramAutoId();
			
			this.stationNumber = 0;
			this.onScreenCallSign = "";
			this.stationImageDir = "";
			this.stationImageName = "";

			this.stype = "";
			this.genres = "";
			this.network = "";
			this.sduration = 0;			
			
			this.showImageDir = "";
			this.showImageName = "";
		}	
	
	
	public ProgramFull(ProgramFull programFull)
	{
		// Copies the program, station, descriptive and show-image fields; the two list positions
		// stay 0, stationName stays empty and originalProgramId stays null, so callers that need
		// them must set them afterwards.
		this.programId = programFull.getProgramId();
		this.programTitle = programFull.getProgramTitle();
		this.programSubtitle = programFull.getProgramSubtitle();
		this.programAiringType = programFull.getProgramAiringType();
		this.programCategory = programFull.getProgramCategory();
		this.programRating = programFull.getProgramRating();
		this.season = programFull.getSeason();
		this.episode = programFull.getEpisode();
		this.startTime = programFull.getStartTime();
		this.endTime = programFull.getEndTime();
		this.tvObjectId = programFull.getTvObjectId();
		this.stationId = programFull.getStationId();
		this.parentProgramId = programFull.getParentProgramId();
		this.programAutoId = programFull.getProgramAutoId();		
		
		this.stationNumber = programFull.getStationNumber();
		this.onScreenCallSign = programFull.getOnScreenCallSign();
		this.stationImageDir = programFull.getStationImageDir();
		this.stationImageName = programFull.getStationImageName();

		this.stype = programFull.getStype();
		this.genres = programFull.getGenres();
		this.network = programFull.getNetwork();
		this.sduration = programFull.getSduration();
		
		this.showImageDir = programFull.getShowImageDir();
		this.showImageName = programFull.getShowImageName();
	}
	
	public ProgramFull(Reminder reminder)
	{
		// Maps the Reminder's differently named fields across (callSign becomes onScreenCallSign,
		// the Img fields become the Image fields) and copies both list positions; stype, genres,
		// network and sduration have no counterpart in a Reminder and start empty or zero.
		this.programId = reminder.getProgramId();
		this.programTitle = reminder.getProgramTitle();
		this.programSubtitle = reminder.getProgramSubtitle();
		this.programAiringType = reminder.getProgramAiringType();
		this.programCategory = reminder.getProgramCategory();
		this.programRating = reminder.getProgramRating();
		this.season = reminder.getSeason();
		this.episode = reminder.getEpisode();
		this.startTime = reminder.getStartTime();
		this.endTime = reminder.getEndTime();
		this.tvObjectId = reminder.getTvObjectId();
		this.stationId = reminder.getStationId();
		this.parentProgramId = reminder.getParentProgramId();
		this.programAutoId = reminder.getProgramAutoId();		
		
		this.stationNumber = reminder.getStationNumber();
		this.onScreenCallSign = reminder.getCallSign();
		this.stationImageDir = reminder.getStationImgDir();
		this.stationImageName = reminder.getStationImgName();

		this.stype = "";
		this.genres = "";
		this.network = "";
		this.sduration = 0;
		
		this.showImageDir = reminder.getShowImgDir();
		this.showImageName = reminder.getShowImgName();
		
		this.realPositionInList = reminder.getRealPositionInList();
		this.realPositionInParentList = reminder.getRealPositionInParentList();		
	}	
	
	
	// Constructor to initialize all variables
	public ProgramFull(String programId, String programTitle, String programSubtitle, String programAiringType, String programCategory, String programRating, int season, int episode, long startTime, long endTime, String tvObjectId, String stationId, String parentProgramId, long programAutoId, double stationNumber, String onScreenCallSign, String stationImageDir, String stationImageName, String stype, String network, int sduration, String showImageDir, String showImageName)
	{
		// Parameters follow the field order, but genres has no parameter and is set to an empty
		// string, so call setGenres afterwards; the list positions stay 0.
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
		
		this.stationNumber = stationNumber;
		this.onScreenCallSign = onScreenCallSign;
		this.stationImageDir = stationImageDir;
		this.stationImageName = stationImageName;
		
		this.stype = stype;
		this.network = network;
		this.sduration = sduration;
		
		this.genres = "";
		this.showImageDir = showImageDir;
		this.showImageName = showImageName;		
	}	
}
