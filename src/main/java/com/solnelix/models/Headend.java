/*
 * Serializable headend description with an id, device flag and name, display name, a prime-time
 * number and a type. The no-arg constructor sets every string to "" and primeTime to 0, so the
 * getters start out non-null. Only name and headendType can change after construction.
 */
package com.solnelix.models;

import java.io.Serializable;

public class Headend implements Serializable{

	private static final long serialVersionUID = -2854131060488255937L;
	
	private String headendId;
	private String deviceFlag;
	private String deviceName;
	private String name;
	private double primeTime;
	private String headendType;
	
	public Headend(){
		this.headendId = "";
		this.deviceFlag = "";
		this.deviceName = "";
		this.name ="";
		this.primeTime = 0;
		this.headendType = "";
	}
	
	
	
	public String getDeviceFlag() {
		return deviceFlag;
	}
	public String getDeviceName() {
		return deviceName;
	}
	public String getHeadendId() {
		return headendId;
	}
	public String getHeadendType() {
		return headendType;
	}
	public String getName() {
		return name;
	}
	public double getPrimeTime() {
		return primeTime;
	}
	
	
	
	public void setHeadendType(String headendType) {
		this.headendType = headendType;
	}
	public void setName(String name) {
		this.name = name;
	}
	/**
	 * Stores its arguments exactly as given, so any null passed here is returned by the matching
	 * getter.
	 */
	public Headend(String headendId,String deviceFlag, String deviceName,String name, double primeTime, String headendType) {
		super();
		this.headendId = headendId;
		this.deviceFlag = deviceFlag;
		this.deviceName = deviceName;
		this.name = name;
		this.primeTime = primeTime;
		this.headendType = headendType;
	}
	
}
