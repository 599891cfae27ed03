/*
 * Callbacks through which CommandParser delivers decoded frames, one method per kind of frame,
 * plus onConnectionLost, called from the receiver thread when reading the port fails.
 */
package com.velraria.protocol;

import com.velraria.core.DataModel;

import java.util.List;

/**
 * data process listener
 */
public interface ProtocolListener {

	void setTargetTemperature(float target,int zone);

	void setMode(int i);

	void setLevel(int current,int target);

	void setVentilation(int speed,int set,float wettedAir,boolean mode,int progress);

	void setZone(int state,int humidity,int temp,int humidityIndex);

	void setTime(int cost,int residual,int total,int days,int hours);

	/**
	 * Receives co2 split into low and high nibbles from code 0x51, or the whole byte and 0 from
	 * code 0xFF sub code 2.
	 */
	void setSensorValues(int humidity,int humidityIndex,int temp,int targetTemp,int co2,int co2High);

	void setProgram(DataModel.Program payload,int id,boolean helper,int type,int maxValue);

	void showMessage(String msg);

	void setIndicators(List<DataModel.Point> indicators);

	void setPowerOn(boolean isOn);

	void setSwitch(boolean isOn,int minutes);

	void setDisplayStatus(boolean errorOn,int errorCode,int totalOn,int totalOff,int current,int version, int remoteStatus);

	void setOperatingState(boolean isOn,boolean errorLight,float ducting,int fanSet,int winding);

	void onConnectionLost();

	void setErrorCode(int errorCode,int min,int sec,int h,int s1);

	void setAlarm(int errorCode,int min,int sec,int h,int s1);

	void setStatus(int errorCode,int min,int sec,int h,int s1);

	void reset();
}
