package com.melnovio.cheroecg.model;

/**
 * The signal quality of the last block of samples.
 */
public class SignalData {

	/**
	 * EcgFilter passes the quality of the block's last point.
	 */
	public final int quality;

	public SignalData(int quality) {
		this.quality = quality;
	}
}
