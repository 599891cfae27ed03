/*
 * Holds one serializable record of user, vehicle, device and status data in public mutable fields.
 * The constructor sets the defaults: retryCount 0, lastStatus -1, state 1, empty collections and a
 * fixed service phone. As a result, a new record needs no null checks on its lists or map.
 */
package com.jalnolia.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * No serialVersionUID is declared, so Java derives one from the class shape, and adding or
 * removing fields stops older serialized copies from loading.
 */
public class UploadRecord implements Serializable {
	public String userName;
	public String plateNumber;
	public String deviceSn;
	public int signalLevel;
	public int batteryLevel;
	public double latitude;
	public double longitude;
	public String tripId;
	public String contact;

	public int state;
	public String city;
	public String address;
	public int speedLimit;
	public Date startTime;
	public int organId;
	/**
	 * checked and deleted both start false.
	 */
	public boolean checked = false;
	public boolean deleted = false;
	public ArrayList<StringTriple> records;


	/**
	 * enabled starts false and active starts true.
	 */
	public boolean enabled = false;
	public boolean active = true;
	public ArrayList<DataItem> alarms;
	public ArrayList<DataItem> events;
	public Map<String, String> extras;

	public String region;


	public String areaCode;
	public String email;
	public String version;
	public String description;
	public int errorCode;
	public String remark;
	public String servicePhone;

	public String appId;
	public String role;
	public String accountCode;
	public String orderNo;
	public String avatar;
	public boolean uploaded;

	public String address2;
	public int retryCount;
	/**
	 * The constructor sets this to -1 rather than the int default of 0.
	 */
	public int lastStatus;

	public String adCode;

	public String makeDate;
	public int channel;

	public String frameNo;
	public int sampleRate;
	public int offset;
	public int gain;

	public String engineNo;
	public String account;
	public String color;
	public String year;
	public String gearbox;
	public String fuel;
	public String engine;
	public String exceptionCount;
	public String seat;
	public String wheel;
	public String deviceAddress;
	public String deviceName;
	public String carrier;
	public String name;
	public String model;

	public int doorCount;

	/**
	 * These are final fields, so every constructor must assign each of these eleven code strings.
	 */
	public final String code20;
	public final String code22;
	public final String code24;
	public final String code26;
	public final String code28;
	public final String code30;
	public final String code32;
	public final String code34;
	public final String code36;
	public final String code38;
	public final String code40;
	public int counter;

	public int gpsPower;

	public String mobile;
	public String imei;
	public String uploadPath;
	public int deviceType;
	public int age;
	/** 0 when logged in online. */
	public int offlineMode;
	public String identity;
	/** The user whose data the screens show: the logged-in user or one of the wards. */
	public String username;

	public UploadRecord() {
		this.retryCount = 0;
		this.lastStatus = -1;
		this.state = 1;
		this.code20 = "20";
		this.code22 = "22";
		this.code24 = "24";
		this.code26 = "26";
		this.code28 = "28";
		this.code30 = "30";
		this.code32 = "32";
		this.code34 = "34";
		this.code36 = "36";
		this.code38 = "38";
		this.code40 = "40";
		// The lists and map are created here so they are never null on a new record; callers may
		// still reassign them, since the fields are public.
		this.records=new ArrayList<> ();
		this.alarms=new ArrayList<> ();
		this.events=new ArrayList<> ();
		this.extras=new HashMap<> ();
		this.servicePhone = "4000000000";
	}
}
