/*
 * Stores int settings for one account in its own private preferences file, so accounts on one
 * device keep separate values. Every getter reads through get() and every setter writes through
 * set(), so each key reads 0 until it is first written.
 */
package com.jalnolia.config;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Settings kept per account, in a preferences file named after the account.
 */
public class AccountChecker {

	private final SharedPreferences preferences;

	public AccountChecker(Context context, String accountName) {
		// The file name is the prefix plus the account name; account demo uses
		// account_settings_demo.
		preferences = context.getSharedPreferences("account_settings_" + accountName, Context.MODE_PRIVATE);
	}

	private int get(String key) {
		// An unset key reads 0, the default for every setting here.
		return preferences.getInt(key, 0);
	}

	private void set(String key, int value) {
		// apply() updates the in-memory values at once and writes to disk in the background, so a
		// following get already sees the new value.
		preferences.edit().putInt(key, value).apply();
	}

	/** 0: upload over any network, 1: upload only over Wi-Fi. */
	public int getUploadMode() {
		return get("uploadMode");
	}

	public void setUploadMode(int value) {
		set("uploadMode", value);
	}

	public int getRssiVoice() {
		return get("rssiVoice");
	}

	public void setRssiVoice(int value) {
		set("rssiVoice", value);
	}

	public int getBleVoice() {
		return get("bleVoice");
	}

	public void setBleVoice(int value) {
		set("bleVoice", value);
	}

	public int getLowPowerCheck() {
		return get("lowPowerCheck");
	}

	public void setLowPowerCheck(int value) {
		set("lowPowerCheck", value);
	}

	public int getFactoryMode() {
		return get("factoryMode");
	}

	public void setFactoryMode(int value) {
		set("factoryMode", value);
	}

	public int getDropdownSound() {
		return get("dropdownSound");
	}

	public void setDropdownSound(int value) {
		set("dropdownSound", value);
	}

	public int getDisplayBlood() {
		return get("displayBlood");
	}

	public void setDisplayBlood(int value) {
		set("displayBlood", value);
	}

	public boolean isUpdatePromptDisabled() {
		// True only for the stored value 1; 0, an unset key or any other value leaves the prompt
		// on.
		return get("updatePrompt") == 1;
	}

	public void setUpdatePrompt(int value) {
		set("updatePrompt", value);
	}

	public void setGpsState(int value) {
		set("gpsState", value);
	}

	public int getPowerType() {
		return get("powerType");
	}

	public int getConnectType() {
		return get("connectType");
	}
}
