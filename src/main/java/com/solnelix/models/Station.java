package com.solnelix.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Serializable station with its program list. Two stations are treated as the same when their
 * stationId matches, whatever the other fields hold.
 */
public class Station implements Serializable
{

	/**
	 * Keep this value fixed, or stations serialized earlier fail to deserialize with
	 * InvalidClassException.
	 */
	private static final long	serialVersionUID	= 7741205162629171833L;

	private String				stationId;				//ID of the station
	private int					filterNumber;			//number for group label
	private String				stationFullName;		//Full Name or Title of the station
	private String				callSign;				//Call sign: NYC, GRAJ, etc.
	private double				stationNumber;			//Number of the station
	private int					stationIsHD;			//station is HD station
	private String				stationImgDir;			//directory path to the image location.
	private String				stationImgName;			//filename of the image
	private int					stationPopular;			//flag for popular station
	private int					stationSponsored;		//flag for sponsored station
	private int					stationOrder;			//station order default
	private long				version;				//Version of data
	private long				stationLastModify;		//timestamp of the last modify time of station
	private long				versionLastModify;		//timestamp of the last modify time of version
	private int					stationFavorite;		//flag for favorite station
	private int					stationActive;			//station is not active (0) if hidden
	/**
	 * Starts false in every constructor because of this initializer.
	 */
	private boolean				edited = false;
	/**
	 * Not stored in the database: marks a listed station that is already in the stored lineup.
	 */
	private boolean				inLineup = false;
	/**
	 * Not stored in the database: "ads_small" marks an ad row in the guide lists.
	 */
	private String				stationType = "";
	/**
	 * Not stored in the database and no source sets it, so the guide filter matches on call sign
	 * and number only.
	 */
	private String				genre = "";

	List<Program>	programs;		//list of program (channel)
	private long maxStartTime;
	private long minStartTime;

	//Only for list position
	private int					realPositionInList	= 0;		//position in the list

	/**
	 * stationActive starts at 1, so a new station is not hidden. programs starts as an empty list,
	 * never null.
	 */
	public Station()
	{
		super();
		this.stationId = "";
		this.filterNumber = 0;
		this.stationFullName = "";
		this.callSign = "";
		this.stationNumber = 0;
		this.stationIsHD = 0;
		this.stationImgDir = "";
		this.stationImgName = "";
		this.stationPopular = 0;
		this.stationSponsored = 0;
		this.stationOrder = 0;
		this.version = 0;
		this.stationLastModify = 0;
		this.versionLastModify = 0;
		this.stationFavorite = 0;
		this.stationActive = 1;
		this.programs = new ArrayList<Program>();
		this.maxStartTime = 0;
	}

	/**
	 * version and versionLastModify stay 0 and edited stays false. A null stationId makes equals
	 * and hashCode throw NullPointerException.
	 */
	public Station(String stationId, int filterNumber, String stationFullName, String callSign, double stationNumber, int stationIsHD, String stationImgDir,
			String stationImgName, int stationPopular, int stationSponsored, int stationOrder, long stationLastModify, int stationFavorite,
			int stationActive)
	{
		super();
		this.stationId 			= stationId;
		this.filterNumber 		= filterNumber;
		this.stationFullName 	= stationFullName;
		this.callSign 			= callSign;
		this.stationNumber 		= stationNumber;
		this.stationIsHD 		= stationIsHD;
		this.stationImgDir 		= stationImgDir;
		this.stationImgName 	= stationImgName;
		this.stationPopular 	= stationPopular;
		this.stationSponsored 	= stationSponsored;
		this.stationOrder 		= stationOrder;
		this.stationLastModify 	= stationLastModify;
		this.versionLastModify 	= 0;
		this.stationFavorite 	= stationFavorite;
		this.stationActive 		= stationActive;
		this.programs = new ArrayList<Program>();
		this.maxStartTime = 0;
	}

    public String getCallSign()
	{
		return callSign;
	}

	public int getFilterNumber()
	{
		return filterNumber;
	}

	public long getMaxStartTime() {
		return maxStartTime;
	}

	public long getMinStartTime() {
		return minStartTime;
	}

	/**
	 * Returns the stored list itself, so callers that change it change this station's programs.
	 */
	public List getPrograms()
	{
		return programs;
	}

	public int getRealPositionInList()
	{
		return realPositionInList;
	}

	public int getStationActive()
	{
		return stationActive;
	}

	public int getStationFavorite()
	{
		return stationFavorite;
	}

	public String getStationFullName()
	{
		return stationFullName;
	}

	public String getStationId()
	{
		return stationId;
	}

	public String getStationImgDir()
	{
		return stationImgDir;
	}

	public String getStationImgName()
	{
		return stationImgName;
	}

	public int getStationIsHD()
	{
		return stationIsHD;
	}

	public double getStationNumber()
	{
		return stationNumber;
	}

	public int getStationOrder()
	{
		return stationOrder;
	}

	public int getStationPopular()
	{
		return stationPopular;
	}

	public long getVersion()
	{
		return version;
	}

	public long getVersionLastModify()
	{
		return versionLastModify;
	}

	public boolean isEdited()
	{
		return edited;
	}

	public String getGenre()
	{
		return genre;
	}

	public String getStationType()
	{
		return stationType;
	}

	public void setStationType(String stationType)
	{
		this.stationType = stationType;
	}

	public boolean isInLineup()
	{
		return inLineup;
	}

	/**
	 * A station already in the lineup stays checked and cannot be unchecked.
	 */
	public boolean isLocked()
	{
		return inLineup;
	}

	public void setAdded(boolean inLineup)
	{
		this.inLineup = inLineup;
	}

	public void setCallSign(String callSign)
	{
		this.callSign = callSign;
	}

	public void setEdited(boolean edited)
	{
		this.edited = edited;
	}

	public void setFilterNumber(int filterNumber)
	{
		this.filterNumber = filterNumber;
	}

	public void setMaxStartTime(long maxStartTime) {
		this.maxStartTime = maxStartTime;
	}

	/**
	 * Keeps the given reference. Passing null makes getPrograms return null instead of an empty
	 * list.
	 */
	public void setPrograms(List programs)
	{
		this.programs = programs;
	}

	public void setRealPositionInList(int realPositionInList)
	{
		this.realPositionInList = realPositionInList;
	}

	public void setStationActive(int stationActive)
	{
		this.stationActive = stationActive;
	}

	public void setStationFavorite(int stationFavorite)
	{
		this.stationFavorite = stationFavorite;
	}

	public void setStationFullName(String stationFullName)
	{
		this.stationFullName = stationFullName;
	}

	public void setStationId(String stationId)
	{
		this.stationId = stationId;
	}

	public void setStationImgDir(String stationImgDir)
	{
		this.stationImgDir = stationImgDir;
	}

	public void setStationImgName(String stationImgName)
	{
		this.stationImgName = stationImgName;
	}

	public void setStationIsHD(int stationIsHD)
	{
		this.stationIsHD = stationIsHD;
	}

	public void setStationLastModify(long stationLastModify)
	{
		this.stationLastModify = stationLastModify;
	}

	public void setStationNumber(double stationNumber)
	{
		this.stationNumber = stationNumber;
	}

	public void setStationOrder(int stationOrder)
	{
		this.stationOrder = stationOrder;
	}

	public void setStationPopular(int stationPopular)
	{
		this.stationPopular = stationPopular;
	}

	public void setStationSponsored(int stationSponsored)
	{
		this.stationSponsored = stationSponsored;
	}

	public void setVersion(long version)
	{
		this.version = version;
	}

	public void setVersionLastModify(long versionLastModify)
	{
		this.versionLastModify = versionLastModify;
	}

	//Stations are equal when their IDs match

	@Override
	public boolean equals(Object o)
	{
		if (this == o)
			return true;
		if (!(o instanceof Station))
			return false;
		// Only stationId is compared. A subclass instance with the same ID also counts as equal.
		return this.stationId.equals(((Station) o).stationId);
	}

	@Override
	public int hashCode()
	{
		// Matches equals by hashing only stationId. Changing stationId while the station is in a
		// HashSet or is a HashMap key makes it unfindable.
		return this.stationId.hashCode();
	}

}
