/*
 * Pairs a season number with its episode list; the constructor stores the caller's raw List
 * itself, so later changes to that list show through getEpisodes.
 */
package com.solnelix.models;

import java.io.Serializable;
import java.util.List;

public class Season implements Serializable {

	private static final long serialVersionUID = -6097264478517482928L;
	
	private int seasonNumber;
	private List<Episode> episodes;
	
	public List<Episode> getEpisodes() {
		return episodes;
	}

	public int getSeasonNumber() {
		return seasonNumber;
	}
	
	public Season(int seasonNumber, List episodes)
	{
		this.seasonNumber = seasonNumber;
		this.episodes = episodes;
	}

}
