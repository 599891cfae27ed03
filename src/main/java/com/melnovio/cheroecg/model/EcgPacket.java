package com.melnovio.cheroecg.model;

/**
 * A packet of ECG samples.
 */
public class EcgPacket {

	/**
	 * This is null until set; nothing here fixes its length.
	 */
	public int[] samples;
}
