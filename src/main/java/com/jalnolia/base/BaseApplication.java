/*
 * Holds process-wide state. onCreate stores the application context and resources in static
 * fields, creates the location helper and vibrator, and initializes the map SDK and the image
 * loader. The static userProfile is the shared account record. saveLoginUser saves the raw login
 * reply to shared preferences and fills the profile from its JSON, and clearUserProfile resets the
 * profile to empty markers. Two update methods refill the profile's item lists from report
 * replies. getNetworkType sorts the connection into a small code, and the static helpers all read
 * appContext, so onCreate must run first.
 */
package com.jalnolia.base;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Vibrator;
import android.telephony.TelephonyManager;

import com.baidu.mapapi.SDKInitializer;
import com.jalnolia.config.DataStore;
import com.jalnolia.model.DataItem;
import com.jalnolia.model.StringTriple;
import com.jalnolia.model.UploadRecord;
import com.jalnolia.service.LocationHelper;
import com.jalnolia.util.DateFormatCache;
import com.jalnolia.util.PacketParser;
import com.jalnolia.util.ServiceManager;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseApplication extends Application {

	private static DataStore dataStore = new DataStore();

	public static UploadRecord userProfile = new UploadRecord();

	public static Context appContext;

	public static Resources appResources;

	public static String lastLoginData;

	public Vibrator vibrator;

	public LocationHelper locationHelper;

	@Override
	public void onCreate() {
		super.onCreate();
		ServiceManager.getInstance().init(this);
		// getNetworkType, saveLoginUser and loadVersionInfo read this field, so it must be set
		// before any of them runs.
		BaseApplication.appContext = this;
		BaseApplication.appResources = this.getApplicationContext()
				.getResources();

		locationHelper = new LocationHelper(this.getApplicationContext());

		vibrator = (Vibrator) getApplicationContext().getSystemService(
				VIBRATOR_SERVICE);

		SDKInitializer.initialize(getApplicationContext());
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
	}

	public static DataStore getDataStore() {
		return dataStore;
	}

	/**
	 * Returns 0 with no active network and 1 on Wi-Fi. Otherwise it sorts the mobile radio by
	 * generation: 2 for GPRS, EDGE, CDMA, 1xRTT and iDEN, 4 for LTE, and 3 for the listed 3G types
	 * and for any type not listed. For example, an HSPAP connection gives 3.
	 */
	public static int getNetworkType() {
		ConnectivityManager connectivityManager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
		if (activeNetInfo == null) {
			return 0;
		}
		if (activeNetInfo.getType()== ConnectivityManager.TYPE_WIFI) {
			return 1;
		}
		// Reached only for connections that are not Wi-Fi. The code comes from the telephony
		// network type, not from the type of the active connection.
		TelephonyManager mTelephonyManager = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
		switch (mTelephonyManager.getNetworkType()) {
			case TelephonyManager.NETWORK_TYPE_GPRS:
				return 2;
			case TelephonyManager.NETWORK_TYPE_EDGE:
				return 2;
			case TelephonyManager.NETWORK_TYPE_UMTS:
				return 3;
			case TelephonyManager.NETWORK_TYPE_CDMA:
				return 2;
			case TelephonyManager.NETWORK_TYPE_EVDO_0:
				return 3;
			case TelephonyManager.NETWORK_TYPE_EVDO_A:
				return 3;
			case TelephonyManager.NETWORK_TYPE_1xRTT:
				return 2;
			case TelephonyManager.NETWORK_TYPE_HSDPA:
				return 3;
			case TelephonyManager.NETWORK_TYPE_HSUPA:
				return 3;
			case TelephonyManager.NETWORK_TYPE_HSPA:
				return 3;
			case TelephonyManager.NETWORK_TYPE_LTE:
				return 4;
			case TelephonyManager.NETWORK_TYPE_EVDO_B:
				return 3;
			case TelephonyManager.NETWORK_TYPE_EHRPD:
				return 3;
			case TelephonyManager.NETWORK_TYPE_HSPAP:
				return 3;
			case TelephonyManager.NETWORK_TYPE_IDEN:
				return 2;
			default:
				return 3;
		}
	}

	/**
	 * Swaps in a fresh store. Any caller that kept the earlier one from getDataStore still holds
	 * the old instance.
	 */
	public static void resetDataStore() {
		BaseApplication.dataStore = null;
		BaseApplication.dataStore = new DataStore();
	}

	/**
	 * 保存最后一条登陆的用户的信息
	 * 
	 * @param user
	 *            用户登录返回的字符串
	 * @return 保存成功就返回true
	 */
	public static boolean saveLoginUser(String user) {
		// Clearing comes first, so every false return leaves the profile empty. The profile is
		// fully refilled only when parsing reaches the end.
		BaseApplication.clearUserProfile();
		if (user == null || "".equals(user)) {
			return false;
		} else {
			// The raw reply is saved before it is checked, so even a reply with outFlag "0" is
			// kept in preferences and in lastLoginData.
			SharedPreferences sp = BaseApplication.appContext
					.getSharedPreferences("LAST_LOGIN_USER",
							Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sp.edit();
			editor.putString("LAST_LOGIN_USERDATA", user);
			editor.commit();
			BaseApplication.lastLoginData = user;
			userProfile.sampleRate = 0;
			try {
				JSONArray array = new JSONArray(user);
				JSONObject obj = array.getJSONObject(0);
				// The reply is an array whose first object carries outFlag and, on success, a
				// dataList string holding another JSON array. Only the first entry of that array
				// is read.
				String outFlag = obj.getString("outFlag");
				if (outFlag.equals("0")) {
					return false;
				} else {
					JSONArray dataList = new JSONArray(obj.getString("dataList"));
					JSONObject profile = dataList.getJSONObject(0);
					userProfile.mobile = profile.getString("mobile");
					userProfile.carrier = profile.getString("email");
					// packageEndDate is either empty or an object with a millisecond "time" field,
					// which becomes startTime. When it is empty, startTime stays null from the
					// clear.
					if (!PacketParser.isEmptyString(profile.get("packageEndDate").toString())) {
						Calendar ca = Calendar.getInstance();
						ca.setTimeInMillis(((JSONObject)profile.get("packageEndDate")).getLong("time"));
						userProfile.startTime = ca.getTime();
					}
					// Several server keys feed two fields each: roleName feeds role and address2,
					// name feeds name and orderNo, accountCode feeds accountCode and remark, and
					// userName feeds userName and account.
					userProfile.role = profile.getString("roleName");
					userProfile.engineNo = profile.getString("flag");
					userProfile.speedLimit = parseIntSafe(profile.getString("sex"));
					userProfile.frameNo = profile.getString("updateFlag");
					userProfile.address2 = profile.getString("roleName");
					userProfile.name = profile.getString("name");
					userProfile.orderNo = profile.getString("name");
					// mbirthDay is a yyyy-MM-dd date, and age counts whole 365-day years since it.
					// For example, 3652 days since birth is 87,648 hours; divided by 365 that
					// gives 240, and divided by 24 it gives 10.
					userProfile.address = profile.getString("mbirthDay");
					if (!PacketParser.isEmptyString(userProfile.address)) {
						Date now = new Date();
						long t = now.getTime()
								- DateFormatCache.parseDate(
										userProfile.address, "yyyy-MM-dd").getTime();
						userProfile.age =(int)(t / (60 * 60 * 1000) / 365 / 24);
					} else {
					userProfile.age = 0;
					}
					userProfile.batteryLevel = parseIntSafe(profile.getString("height"));
					userProfile.signalLevel = parseIntSafe(profile.getString("weight"));
					// An empty city becomes "上海", and email then copies the same value.
					userProfile.deviceSn = (profile.getString("city").equals("")) ? "上海"
							: profile.getString("city");
					userProfile.email = userProfile.deviceSn;
					userProfile.city = profile.getString("provinces");
					userProfile.plateNumber = profile.getString("address");
					userProfile.uploadPath = profile.getString("uploadPath");
					userProfile.model = profile.getString("postCode");
					userProfile.version = profile.getString("telephoneNo");
					userProfile.adCode = profile.getString("macTmpFloor");
					userProfile.areaCode = profile.getString("macTmpUpper");
					userProfile.imei = profile.getString("remark");
					userProfile.accountCode = profile.getString("accountCode");
					// appConfig values are read as text. Boolean.parseBoolean gives true only for
					// "true" in any letter case, and false for anything else.
					userProfile.uploaded = Boolean.parseBoolean(profile.getJSONObject("appConfig").get("showFallAlert").toString());
					// enabled must be a JSON integer; the cast fails on any other type.
					userProfile.doorCount = (Integer)profile.get("enabled");
					userProfile.organId = profile.getInt("organId");

					// A fixed table of eleven pairs, with even keys from 20 to 40, is filled on
					// every successful login. clearUserProfile empties it.
					userProfile.extras.put("20", "26.2");
					userProfile.extras.put("22", "28.0");
					userProfile.extras.put("24", "30.2");
					userProfile.extras.put("26", "32.1");
					userProfile.extras.put("28", "34.3");
					userProfile.extras.put("30", "36.1");
					userProfile.extras.put("32", "38.1");
					userProfile.extras.put("34", "40.1");
					userProfile.extras.put("36", "42.1");
					userProfile.extras.put("38", "44.1");
					userProfile.extras.put("40", "46.1");

					userProfile.userName = profile.getString("userName");
					userProfile.account = profile.getString("userName");
					userProfile.color = profile.getString("newVersion");
					userProfile.gearbox = profile.getString("versionMark");
					userProfile.deviceAddress = profile.getString("equipmentNumber");

					userProfile.year = profile.getString("status");

					userProfile.remark = profile.getString("accountCode");

					userProfile.deleted = Boolean.parseBoolean(profile.getJSONObject("appConfig").get("payment").toString());
					userProfile.description = profile.getJSONObject("appConfig").get("subscribeUrl").toString();

					// Entries whose accountCode is the string "null" are skipped, and each kept
					// entry becomes a triple of name, accountCode and userName. Errors in this
					// list are caught here, so a malformed list keeps the records gathered so far
					// and the login still succeeds.
					String tutelageList = profile.getString("tutelageList");
					userProfile.records.clear();
					if (tutelageList != null && !"".equals(tutelageList)) {
						try {
							JSONArray tutelages = new JSONArray(tutelageList);
							for (int i = 0; i < tutelages.length(); i++) {
								JSONObject tutelage = tutelages.getJSONObject(i);
								if (!"null".equals(tutelage.getString("accountCode"))) {
									StringTriple record = new StringTriple();
									record.setFirst(tutelage.getString("name"));
									record.setSecond(tutelage.getString("accountCode"));
									record.setThird(tutelage.getString("userName"));
									BaseApplication.userProfile.records
											.add(record);
								}

							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					// With no equipmentNumber, the account is treated as a guardian, which
					// overrides both role fields set from roleName.
					if (userProfile.deviceAddress == null || userProfile.deviceAddress.length() <= 0) {
						userProfile.role = "guardian";
						userProfile.address2 = "guardian";
					}
					return true;
				}
			} catch (JSONException e) {
				e.printStackTrace();
				BaseApplication.clearUserProfile();
				return false;
			} catch (ParseException e) {
				e.printStackTrace();
				BaseApplication.clearUserProfile();
				return false;
			}
		}
	}

	/**
	 * A null or empty string gives 0. Any other text goes to Integer.valueOf, so "170" gives 170,
	 * while text that is not digits throws NumberFormatException to the caller.
	 */
	private static int parseIntSafe(String quant) {
		int result = 0;
		if (quant != null && !quant.equals("")) {
			result = Integer.valueOf(quant);
		}
		return result;
	}

	/**
	 * Strings are set to null, and most numeric fields are set to -1 or 0 to mark them unset.
	 * engine and exceptionCount become "0", and errorCode becomes 1. The records, alarms and
	 * extras collections are emptied, while events, seat and wheel are left as they are.
	 */
	public static void clearUserProfile() {
		userProfile.retryCount = 0;
		userProfile.role = null;
		userProfile.orderNo = null;
		userProfile.uploaded = false;
		userProfile.description = null;
		userProfile.errorCode = 1;
		userProfile.account = null;
		userProfile.address2 = null;
		userProfile.accountCode = null;
		userProfile.engineNo = null;
		userProfile.frameNo = null;
		userProfile.color = null;
		userProfile.year = null;
		userProfile.gearbox = null;
		userProfile.email = null;
		userProfile.doorCount = 0;
		userProfile.fuel = null;
		userProfile.engine = "0";
		userProfile.exceptionCount = "0";
		userProfile.deleted = false;
		userProfile.deviceAddress = null;
		userProfile.sampleRate = 0;
		userProfile.gain = -1;
		userProfile.offset = -1;
		userProfile.name = null;
		userProfile.channel = -1;
		userProfile.records.clear();
		userProfile.userName = null;
		userProfile.deviceSn = null;
		userProfile.tripId = null;
		userProfile.latitude = 0d;
		userProfile.longitude = 0d;
		userProfile.enabled = false;
		userProfile.active = true;
		userProfile.speedLimit = 0;
		userProfile.age = -1;
		userProfile.city = null;
		userProfile.address = null;
		userProfile.plateNumber = null;
		userProfile.batteryLevel = -1;
		userProfile.signalLevel = -1;
		userProfile.model = null;
		userProfile.version = null;
		userProfile.mobile = null;
		userProfile.imei = null;
		userProfile.carrier = null;
		userProfile.startTime = null;
		userProfile.organId = -1;
		userProfile.remark = null;
		userProfile.counter = 0;
		userProfile.contact = null;
		userProfile.alarms.clear();
		userProfile.uploadPath = null;
		userProfile.adCode = null;
		userProfile.areaCode = null;
		userProfile.extras.clear();
		userProfile.lastStatus = -1;
	}

	/**
	 * Expects an array whose element 0 has "total", whose element 1 has "heart", and whose later
	 * elements are named items. Each item's "data" is kept as a JSON string only when it is an
	 * array. alarms is emptied first, so a failure partway keeps only the items added before it,
	 * and engine and exceptionCount fall back to "0". An array with one element fails at index 1
	 * and takes that path.
	 */
	public static void updateRecordList(String user) {
		userProfile.alarms.clear();
		try {
			JSONArray array = new JSONArray(user);
			if (array.length() > 0) {
				JSONObject scoreObj = array.getJSONObject(0);
				JSONObject planObj = array.getJSONObject(1);
				userProfile.engine = scoreObj.getString("total");
				userProfile.exceptionCount = planObj.get("heart").toString();
				for (int i = 2; i < array.length(); i++) {
					JSONObject object = array.getJSONObject(i);
					DataItem item = new DataItem();
					item.setName(object.getString("name"));
					if (object.get("data") instanceof JSONArray) {
						JSONArray metrics = object.getJSONArray("data");
						if (metrics != null) {
							item.setData(metrics.toString());
						}
					}
					userProfile.alarms.add(item);
				}
			}
		} catch (JSONException e) {
			userProfile.engine = "0";
			userProfile.exceptionCount = "0";
			e.printStackTrace();
		}
	}

	/**
	 * Uses the same layout as updateRecordList, but fills events, seat and wheel instead of
	 * alarms, engine and exceptionCount, and falls back the same way on failure.
	 */
	public static void updateSecondRecordList(String user) {
		userProfile.events.clear();
		try {
			JSONArray array = new JSONArray(user);
			if (array.length() > 0) {
				JSONObject scoreObj = array.getJSONObject(0);
				JSONObject planObj = array.getJSONObject(1);
				userProfile.seat = scoreObj.getString("total");
				userProfile.wheel = planObj.get("heart").toString();
				for (int i = 2; i < array.length(); i++) {
					JSONObject object = array.getJSONObject(i);
					DataItem item = new DataItem();
					item.setName(object.getString("name"));
					if (object.get("data") instanceof JSONArray) {
						JSONArray metrics = object.getJSONArray("data");
						if (metrics != null) {
							item.setData(metrics.toString());
						}
					}
					userProfile.events.add(item);
				}
			}
		} catch (JSONException e) {
			userProfile.seat = "0";
			userProfile.wheel = "0";
			e.printStackTrace();
		}
	}


}
