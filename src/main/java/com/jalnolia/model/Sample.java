/*
 * Three int readings and a long timestamp, all public and zero by default; DetailedRecords writes
 * only the three ints.
 */
package com.jalnolia.model;

public class Sample {
	
	
	public Sample(){
		
	}
	
	public int value1;
	public int value2;
	public int value3;
	public long timestamp;

}
