/*
 * Holds one program airing that a reminder is set for, with station and show-image details and two
 * values, reminderBefore and isAutoSet, that ProgramFull has no field for. An instance is filled
 * field by field through setters after the empty constructor, built with the full-argument
 * constructor, or copied from another Reminder. ProgramFull's Reminder constructor then reads it
 * back through the getters. startTime is in seconds and is multiplied by 1000 before every Date is
 * built, and dates and times are formatted with US-locale names in the default time zone, as in
 * ProgramFull.
 */
package com.solnelix.models;

import app.schedule.TimeUtils;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Reminder implements Serializable
{
	/**
	 * Fixed so that serialized reminders can be read back while the fields stay compatible;
	 * changing it makes previously serialized objects fail to deserialize.
	 */
	private static final long serialVersionUID = -6009263350724328867L;
	
	/**
	 * Both default to 0 and no constructor of this class sets them; ProgramFull's Reminder
	 * constructor copies both.
	 */
	private int realPositionInList = 0;
	private int realPositionInParentList = 0;
	private String programId;
	private String stationId;
	private String programTitle;
	private String programSubtitle;
	private int season;
	private int episode;
	/**
	 * Seconds since the epoch; the formatters below multiply it by 1000.
	 */
	private long startTime;
	private long endTime;
	private String programAiringType;
	private String programCategory;
	private String programRating;
	private String tvObjectId;
	/**
	 * Read by ProgramFull as its onScreenCallSign.
	 */
	private String callSign;
	private double stationNumber;
	private String stationImgDir;
	private String stationImgName;
	private String showImgDir;
	private String showImgName;
	private long programAutoId;
	/**
	 * Set by setReminderBefore or the last argument of the full constructor; defaults to 0.
	 */
	private long reminderBefore;
	private String parentProgramId;
	/**
	 * Held as an int rather than a boolean; the empty constructor sets it to 0 and no value range
	 * is checked.
	 */
	private int isAutoSet;
	
	public String getStationImgName() {
		return stationImgName;
	}

	public double getStationNumber()
	{
		return stationNumber;
	}

	public String getTvObjectId()
	{
		return tvObjectId;
	}
	
	public void setCallSign(String callSign) {
		this.callSign = callSign;
	}
	
	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public void setEpisode(int episode) {
		this.episode = episode;
	}
	
	public void setIsAutoSet(int isAutoSet) {
		this.isAutoSet = isAutoSet;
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
	
	public void setRealPositionInList(int realPositionInList)
	{
		this.realPositionInList = realPositionInList;
	}	
	
	public void setRealPositionInParentList(int realPositionInParentList)
	{
		this.realPositionInParentList = realPositionInParentList;
	}
	
	public void setReminderBefore(long reminderBefore) {
		this.reminderBefore = reminderBefore;
	}
	
	public void setSeason(int season) {
		this.season = season;
	}

	public void setShowImgDir(String showImgDir) {
		this.showImgDir = showImgDir;
	}
	
	public void setShowImgName(String showImgName) {
		this.showImgName = showImgName;
	}
	
	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}
	
	public void setStationId(String stationId) {
		this.stationId = stationId;
	}
	
	public void setStationImgDir(String stationImgDir) {
		this.stationImgDir = stationImgDir;
	}
	
	public void setStationImgName(String stationImgName) {
		this.stationImgName = stationImgName;
	}

	public void setStationNumber(double stationNumber)
	{
		this.stationNumber = stationNumber;
	}	

	public String getCallSign() {
		return callSign;
	}
	
	
	public void setTvObjectId(String tvObjectId)
	{
		this.tvObjectId = tvObjectId;
	}
	
	/**
	 * Uses the same steps as ProgramFull.getRelativeAirDate: an inclusive millisecond range from
	 * the start of yesterday to the end of the day two days ahead, then formatted-date
	 * comparisons; e.g. when today is Friday, a Saturday program returns "TOMORROW" and a Sunday
	 * one returns "Sunday".
	 */
	public String getRelativeAirDate()
	{
		// Returns "YESTERDAY", "TODAY", "TOMORROW" or the weekday name for air dates from yesterday to two days from now, otherwise the full date string
	    DateFormat fullDateFormat = new SimpleDateFormat("MMMM d, yyyy", Locale.US);
	    DateFormat dayOfWeekFormat= new SimpleDateFormat("EEEE", Locale.US);
	    String fullDate= fullDateFormat.format(new Date(startTime*1000));	    //Returns "May 10, 2013", "April 25, 2014", etc.;
	    		
		// Both boundaries are in milliseconds, which is why startTime is multiplied by 1000 in the
		// check below.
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
	    		// Today's date is taken from the current clock, not from a TimeUtils boundary.
	    		return "TODAY";	
	    	}
	    	else if (fullDate.equals(fullDateFormat.format(new Date(TimeUtils.getStartOfTomorrow()))))
	    	{
	    		return "TOMORROW";
	    	}
	    	else if (fullDate.equals(fullDateFormat.format(new Date(endOfTwoDaysFromNow))))
	    	{
	    		return dayOfWeekFormat.format(new Date(startTime*1000));   //Returns "Monday", etc.
	    	}
	    	// If program air date is NOT yesterday, today, tomorrow, or two days from now
	    	else
	    	{
	    		// Reached only when the start lies inside the range but matches none of the four
	    		// boundary dates.
	    		return fullDate;	// e.g. "June 11, 2013"
	    	}
	    }
	    // If program air date NOT yesterday, today, tomorrow, or two days from now
	    else
	    {
	    	return fullDate;
	    }
	}
	
	
	// Getter Methods
	public long getEndTime() {
		return endTime;
	}

	public int getEpisode() {
		return episode;
	}
	
	/**
	 * The US locale gives "AM" or "PM"; a 21:05 local start becomes "9:05 PM".
	 */
	public String getStartTimeWithMeridiem()
	{
	    // Convert Unix timestamp into Date object for formatting
		DateFormat meridiemTimeFormat= new SimpleDateFormat("h:mm a", Locale.US);	
	    return meridiemTimeFormat.format(new Date(startTime*1000));
	}

	/**
	 * Only the marker, "AM" or "PM", for the start time.
	 */
	public String getStartMeridiem()
	{
	    DateFormat meridiemTimeFormat= new SimpleDateFormat("a", Locale.US);	
	    return meridiemTimeFormat.format(new Date(startTime*1000));
	}

	/**
	 * Hour without a leading zero and no marker, e.g. "9:05"; combine it with getStartMeridiem for
	 * the full time.
	 */
	public String getStartTimeNoMeridiem()
	{
	    DateFormat meridiemTimeFormat= new SimpleDateFormat("h:mm", Locale.US);	
	    return meridiemTimeFormat.format(new Date(startTime*1000));
	}
	
	public int getIsAutoSet()
	{
		return isAutoSet;
	}

	public String getParentProgramId() {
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

	public long getReminderBefore() {
		return reminderBefore;
	}	
	
	public int getSeason() 
	{
		return season;
	}
	
	public String getShowImgDir()
	{
		return showImgDir;
	}	
	
	public String getShowImgName()
	{
		return showImgName;
	}
	
	public long getStartTime() 
	{
		return startTime;
	}
	
	public String getStationId()
	{
		return stationId;
	}
	
	public String getStationImgDir()
	{
		return stationImgDir;
	}
	
	// General Constructor
	public Reminder()
	{
		// Every String field becomes an empty string and every number zero, so a fresh instance
		// returns "" instead of null from its getters; the list positions keep their initializer
		// value of 0.
		programId = "";
		stationId = "";
		programTitle = "";
		programSubtitle = "";
		season = 0;
		episode = 0;
		startTime = 0;
		endTime = 0;
		programAiringType = "";
		programCategory = "";
		programRating = "";
		tvObjectId = "";
		callSign = "";
		stationNumber = 0.0;
		stationImgDir = "";
		stationImgName = "";
		showImgDir = "";
		showImgName = "";
		programAutoId = 0;
		reminderBefore = 0;
		parentProgramId = "";
		isAutoSet = 0;
	}

	
	// Constructor taking Reminder copy
	public Reminder(Reminder reminder)
	{
		// Copies every field except the two list positions, which stay 0.
		this.programId = reminder.getProgramId();
		this.stationId = reminder.getStationId();
		this.programTitle = reminder.getProgramTitle();
		this.programSubtitle = reminder.getProgramSubtitle();
		this.season = reminder.getSeason();
		this.episode = reminder.getEpisode();
		this.startTime = reminder.getStartTime();
		this.endTime = reminder.getEndTime();
		this.programAiringType = reminder.getProgramAiringType();
		this.programCategory = reminder.getProgramCategory();
		this.programRating = reminder.getProgramRating();
		this.tvObjectId = reminder.getTvObjectId();
		this.callSign = reminder.getCallSign();
		this.stationNumber = reminder.getStationNumber();
		this.stationImgDir = reminder.getStationImgDir();
		this.stationImgName = reminder.getStationImgName();
		this.showImgDir = reminder.getShowImgDir();
		this.showImgName = reminder.getShowImgName();
		this.programAutoId = reminder.getProgramAutoId();
		// reminderBefore and isAutoSet are carried over, so the copy keeps the same reminder
		// settings as its source.
		this.reminderBefore = reminder.getReminderBefore();
		this.parentProgramId = reminder.getParentProgramId();
		this.isAutoSet = reminder.getIsAutoSet();
	}
	
	
	// Constructor to initialize all variables
	public Reminder(String programId, String parentProgramId, String stationId, String programTitle, String programSubtitle, int season, int episode, long startTime, long endTime, String programAiringType, String programCategory, String programRating, String tvObjectId, String callSign, double stationNumber, String stationImgDir, String stationImgName, String showImgDir, String showImgName, long programAutoId, int isAutoSet, long reminderBefore)
	{
		// The parameter order differs from the field order: parentProgramId comes second and
		// isAutoSet precedes reminderBefore at the end, so callers must follow this order; the
		// list positions stay 0.
		this.programId = programId;
		this.parentProgramId = parentProgramId;
		this.stationId = stationId;
		this.programTitle = programTitle;
		this.programSubtitle = programSubtitle;
		this.season = season;
		this.episode = episode;
		this.startTime = startTime;
		this.endTime = endTime;
		this.programAiringType = programAiringType;
		this.programCategory = programCategory;
		this.programRating = programRating;
		
		this.tvObjectId = tvObjectId;
		this.callSign = callSign;
		this.stationNumber = stationNumber;
		this.stationImgDir = stationImgDir;
		this.stationImgName = stationImgName;
		this.showImgDir = showImgDir;
		this.showImgName = showImgName;
		this.programAutoId = programAutoId;
		this.isAutoSet = isAutoSet;
		this.reminderBefore = reminderBefore;
	}	
}
