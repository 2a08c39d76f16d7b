package com.solnelix.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Same fields as Station plus legacyStationId, with its own serialVersionUID, so neither class can
 * deserialize the other's data.
 */
public class StationForV2Upgrade implements Serializable
{

	private static final long	serialVersionUID	= -4946909720289574752L;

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
	private boolean				edited = false;

	List<Program>	programs;		//list of program (channel)
	private long maxStartTime;

	private String legacyStationId;

	public String getCallSign()
	{
		return callSign;
	}

	public String getLegacyStationId() {
		return this.legacyStationId;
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

	public int getStationPopular()
	{
		return stationPopular;
	}


	/**
	 * version and versionLastModify stay 0 and edited stays false, since this constructor never
	 * sets them.
	 */
	public StationForV2Upgrade(String stationId, int filterNumber, String stationFullName, String callSign, double stationNumber, int stationIsHD, String stationImgDir,
			String stationImgName, int stationPopular, int stationSponsored, int stationOrder, long stationLastModify, int stationFavorite,
			int stationActive, String legacyStationId)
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
		this.stationFavorite 	= stationFavorite;
		this.stationActive 		= stationActive;
		this.programs = new ArrayList<Program>();
		this.maxStartTime = 0;
		this.legacyStationId = legacyStationId;
	}

	//Stations are equal when their IDs match

	@Override
	public boolean equals(Object o)
	{
		if (this == o)
			return true;
		// A Station never equals an instance of this class, even when their stationId values
		// match.
		if (!(o instanceof StationForV2Upgrade))
			return false;
		return this.stationId.equals(((StationForV2Upgrade) o).stationId);
	}

	@Override
	public int hashCode()
	{
		// Hashes only stationId, matching equals. A null stationId throws NullPointerException
		// here.
		return this.stationId.hashCode();
	}
}
