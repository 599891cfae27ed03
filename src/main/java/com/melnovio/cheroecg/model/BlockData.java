package com.melnovio.cheroecg.model;

/**
 * A block of filtered ECG samples.
 */
public class BlockData {

	/**
	 * EcgFilter fills this with 500 points, one second at its sample rate.
	 */
	public final int[] samples;

	public BlockData(int[] samples) {
		this.samples = samples;
	}
}
