/*
 * Serializable value holder for one show reminder, combining show, station and image fields with
 * settings flags. The no-argument constructor sets every string to empty and every number to zero,
 * so a fresh object has no null fields, and the setters store values as given without checks. The
 * copy constructor builds a field-by-field duplicate through the getters and leaves the two
 * list-position fields at their default of 0.
 */
package com.solnelix.models;

import java.io.Serializable;

public class ShowReminder implements Serializable
{
	/**
	 * Fixed so that previously serialized reminders still deserialize; changing it makes reading
	 * them throw InvalidClassException.
	 */
	private static final long	serialVersionUID	= -2848341981531765933L;

	private String		parentProgramId;							//TMS ID parent of the show
	private String		tvObjectId;									//TV Object ID of the show
	private String		stationId;									//ID of the station
	private String		showTitle;									//Show title
	private String		showDes;									//Show description
	private int			releaseYear;								//Show release year
	/**
	 * The 0/1 meaning of these three flags is not enforced; their setters accept any int.
	 */
	private int			includeWatchedEpisode;						//Include Watched Episode: 0 = No, 1 = Yes
	private int			autoSetReminder;							//Auto Set New Reminder: 0 = No, 1 = Yes
	private int			onlyNewEpisode;								//Only New Episode: 0 = No, 1 = Yes
	private long		reminderBefore;								//How long before the program airs the reminder should be shown
	private long		lastUpdated;								//timestamp of the reminder
	private String		showImgDir;									//image directory of the Show
	private String		showImgName;								//image name of the Show

	//Extra information
	private String		onScreenCallSign;							//Call sign (NYC, GRAJ, etc.)
	private double		stationNumber;								//Number of the station
	private String		stationImgDir;								//directory path to the station image location
	private String		stationImgName;								//filename of the station image

	//Only for list position
	private int			realPositionInList		= 0;				//position in the list
	/**
	 * The position fields are not set by either constructor and are not carried over by the copy
	 * constructor, so they change only through their setters.
	 */
	private int			realPositionInParentList= 0;				//position in the parent list

	/**
	 * Assigns every default explicitly; the position fields keep their field initializer value of
	 * 0.
	 */
	public ShowReminder ()
	{
		this.parentProgramId 		= "";
		this.tvObjectId 			= "";
		this.stationId 				= "";
		this.showTitle 				= "";
		this.showDes 				= "";
		this.releaseYear 			= 0;
		this.includeWatchedEpisode 	= 0;
		this.autoSetReminder 		= 0;
		this.onlyNewEpisode 		= 0;
		this.reminderBefore 		= 0;
		this.lastUpdated 			= 0;
		this.showImgDir 			= "";
		this.showImgName 			= "";
		this.onScreenCallSign 		= "";
		// The int literal 0 widens to 0.0 for the double stationNumber field.
		this.stationNumber 			= 0;
		this.stationImgDir 			= "";
		this.stationImgName 		= "";
	}

	public int getAutoSetReminder () { return autoSetReminder; }

	public int getIncludeWatchedEpisode () { return includeWatchedEpisode; }

	public long getLastUpdated () { return lastUpdated; }

	public String getOnScreenCallSign () { return onScreenCallSign; }

	public int getOnlyNewEpisode () { return onlyNewEpisode; }

	public String getParentProgramId () { return parentProgramId; }

	public int getReleaseYear () { return releaseYear; }

	public long getReminderBefore () { return reminderBefore; }

	public String getShowDes () { return showDes; }

	public String getShowImgDir () { return showImgDir; }

	public String getShowImgName () { return showImgName; }

	public String getShowTitle () { return showTitle; }

	public String getStationId () { return stationId; }

	public String getStationImgDir () { return stationImgDir; }

	public String getStationImgName () { return stationImgName; }

	public double getStationNumber () { return stationNumber; }

	public String getTvObjectId () { return tvObjectId; }

	/**
	 * Setters do no validation or null checks, so passing null here replaces the empty-string
	 * default with null.
	 */
	public void setParentProgramId (String parentProgramId) { this.parentProgramId = parentProgramId; }

	public void setTvObjectId (String tvObjectId) { this.tvObjectId = tvObjectId; }

	public void setStationId (String stationId) { this.stationId = stationId; }

	public void setShowTitle (String showTitle) { this.showTitle = showTitle; }

	public void setShowDes (String showDes) { this.showDes = showDes; }

	public void setReleaseYear (int releaseYear) { this.releaseYear = releaseYear; }

	public void setOnlyNewEpisode (int onlyNewEpisode) { this.onlyNewEpisode = onlyNewEpisode; }

	public void setAutoSetReminder (int autoSetReminder) { this.autoSetReminder = autoSetReminder; }

	public void setIncludeWatchedEpisode (int includeWatchedEpisode) { this.includeWatchedEpisode = includeWatchedEpisode; }

	/**
	 * Accepts any long, including negative values; nothing in this class interprets the amount or
	 * its unit.
	 */
	public void setReminderBefore (long reminderBefore) { this.reminderBefore = reminderBefore; }

	/**
	 * This class never updates lastUpdated on its own; it changes only through this setter or the
	 * copy constructor.
	 */
	public void setLastUpdated (long lastUpdated) { this.lastUpdated = lastUpdated; }

	public void setShowImgDir (String showImgDir) { this.showImgDir = showImgDir; }

	public void setShowImgName (String showImgName) { this.showImgName = showImgName; }

	public void setOnScreenCallSign (String onScreenCallSign) { this.onScreenCallSign = onScreenCallSign; }

	public void setStationNumber (double stationNumber) { this.stationNumber = stationNumber; }

	public void setStationImgDir (String stationImgDir) { this.stationImgDir = stationImgDir; }

	public void setStationImgName (String stationImgName) { this.stationImgName = stationImgName; }

	public void setRealPositionInList (int realPositionInList) { this.realPositionInList = realPositionInList; }

	public void setRealPositionInParentList (int realPositionInParentList) { this.realPositionInParentList = realPositionInParentList; }

	//
	// Copy constructor
	//
	public ShowReminder (ShowReminder originalObject)
	{
		// originalObject must not be null, or the first getter call throws NullPointerException.
		// Strings are shared by reference and primitives are copied by value; because String is
		// immutable, neither object can change the other's fields afterwards.
		this.parentProgramId 		= originalObject.getParentProgramId ();
		this.tvObjectId 			= originalObject.getTvObjectId ();
		this.stationId 				= originalObject.getStationId ();
		this.showTitle 				= originalObject.getShowTitle ();
		this.showDes 				= originalObject.getShowDes ();
		this.releaseYear 			= originalObject.getReleaseYear ();
		this.includeWatchedEpisode 	= originalObject.getIncludeWatchedEpisode ();
		this.autoSetReminder 		= originalObject.getAutoSetReminder ();
		this.onlyNewEpisode 		= originalObject.getOnlyNewEpisode ();
		this.reminderBefore 		= originalObject.getReminderBefore ();
		this.lastUpdated 			= originalObject.getLastUpdated ();
		this.showImgDir 			= originalObject.getShowImgDir ();
		this.showImgName 			= originalObject.getShowImgName ();
		this.onScreenCallSign 		= originalObject.getOnScreenCallSign ();
		this.stationNumber 			= originalObject.getStationNumber ();
		this.stationImgDir 			= originalObject.getStationImgDir ();
		this.stationImgName 		= originalObject.getStationImgName ();
	}
}
