/*
 * Serializable, mutable location record with a zip code, city id and name, state and country id.
 * Every field has a getter and a setter, and the five-argument constructor stores its values as
 * given.
 */
package com.solnelix.models;

import java.io.Serializable;

public class LocationInfo implements Serializable{

	private static final long serialVersionUID = -5563814615923461401L;
	
	String zipCode;
	int cityId;
	String city;
	String state;
	int countryId;
	
	/**
	 * Empty strings and zero ids let callers read any field before it is set without getting null.
	 */
	public LocationInfo() {
		this.zipCode = "";
		this.cityId = 0;
		this.city = "";
		this.state = "";
		this.countryId = 0;
	}
	
	public String getCity() {
		return city;
	}
	public int getCityId() {
		return cityId;
	}
	public int getCountryId() {
		return countryId;
	}
	public String getState() {
		return state;
	}
	public String getZipCode() {
		return zipCode;
	}
	public void setCity(String city) {
		this.city = city;
	}
	public void setCityId(int cityId) {
		this.cityId = cityId;
	}
	public void setCountryId(int countryId) {
		this.countryId = countryId;
	}
	public void setState(String state) {
		this.state = state;
	}
	public void setZipCode(String zipCode) {
		this.zipCode = zipCode;
	}
	public LocationInfo(String zipCode, int cityId, String city, String state, int countryId) {
		
		this.zipCode = zipCode;
		this.cityId = cityId;
		this.city = city;
		this.state = state;
		this.countryId = countryId;
	}
	
	
}
