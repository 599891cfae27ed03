/*
 * Holds one sensor reading: a timestamp and an integer value.
 */
package com.jalnolia.model;

/** 传感器数据采样点 */
public class SensorSample {
	public long timestamp;
	public int value;
	public SensorSample(long timestamp, int value){
		this.timestamp = timestamp;
		this.value = value;
	}
}
