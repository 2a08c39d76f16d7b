/*
 * Serializable bundle carrying lineup settings, stations, show reminders, tracked episodes,
 * headend and location data together. Every list starts empty and every object field starts as a
 * new instance, so the getters return non-null values until a setter stores null. The getters
 * return the held lists themselves and the setters keep the caller's list, so both sides share one
 * list.
 */
package com.solnelix.models;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class TransferObject implements Serializable
{
	private static final long		serialVersionUID= -5686118512640577520L;

	private boolean					databaseModeBK	= false;
	private boolean					customLineup	= false;
	private boolean					hasDataCustomLineup = false;
	private List <Station>			stations		= new ArrayList <Station> ();
	private List <ShowReminder>		showReminders	= new ArrayList <ShowReminder> ();
	private String					primarySorting	= "";
	private int						lineupVersion	= 0;
	private Headend					headend			= new Headend ();
	private LocationInfo			locationInfo	= new LocationInfo ();
	private String		 			headendTitle	= "";
	private long					time			= 0;								//seconds since the epoch
	private List<Episode>			showTracker		= new ArrayList <Episode> ();

	public String	getTimeText()
	{
		// time is in seconds, so it is multiplied by 1000 as a long to give Date's milliseconds;
		// for example, 90 becomes 90000. A new formatter per call avoids sharing a
		// SimpleDateFormat, which is not thread-safe. Locale.US fixes English month names and the
		// AM/PM marker, and the default time zone applies.
		return new SimpleDateFormat ("MMM d, yyyy 'at' h:mm a", Locale.US).format(new Date(time * 1000));
	}

	public Headend getHeadend ()
	{
		return this.headend;
	}

	public String getHeadendTitle ()
	{
		return this.headendTitle;
	}

	public int getLineupVersion ()
	{
		return this.lineupVersion;
	}

	public LocationInfo getLocationInfo ()
	{
		return this.locationInfo;
	}

	public String getPrimarySorting ()
	{
		return this.primarySorting;
	}

	public List getShowReminders ()
	{
		return this.showReminders;
	}

	public List getShowTracker ()
	{
		return showTracker;
	}

	public List getStations ()
	{
		return this.stations;
	}

	public boolean isCustomLineup ()
	{
		return customLineup;
	}

	public boolean isDatabaseModeBK ()
	{
		return databaseModeBK;
	}

	public boolean isHasDataCustomLineup ()
	{
		return hasDataCustomLineup;
	}

	public void setCustomLineup (boolean customLineup)
	{
		this.customLineup = customLineup;
	}

	public void setDatabaseModeBK (boolean databaseModeBK)
	{
		this.databaseModeBK = databaseModeBK;
	}

	public void setHasDataCustomLineup (boolean hasDataCustomLineup)
	{
		this.hasDataCustomLineup = hasDataCustomLineup;
	}

	public void setHeadend (Headend headend)
	{
		this.headend = headend;
	}

	public void setHeadendTitle (String headendTitle)
	{
		this.headendTitle = headendTitle;
	}

	public void setLineupVersion (int lineupVersion)
	{
		this.lineupVersion = lineupVersion;
	}

	public void setLocationInfo (LocationInfo locationInfo)
	{
		this.locationInfo = locationInfo;
	}

	public void setPrimarySorting (String primarySorting)
	{
		this.primarySorting = primarySorting;
	}

	public void setShowReminders (List showReminders)
	{
		this.showReminders = showReminders;
	}

	public void setShowTracker (List showTracker)
	{
		this.showTracker = showTracker;
	}

	/**
	 * Stores the given list itself, not a copy, so later changes by the caller show in
	 * getStations.
	 */
	public void setStations (List stations)
	{
		this.stations = stations;
	}

	/**
	 * Pass seconds, not milliseconds; a milliseconds value would be multiplied by 1000 again in
	 * getTimeText.
	 */
	public void setTime (long time)
	{
		this.time = time;
	}

}
