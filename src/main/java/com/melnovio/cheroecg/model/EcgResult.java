package com.melnovio.cheroecg.model;

/**
 * A result of the ECG analysis: its type and value.
 */
public class EcgResult {

	/**
	 * Plain ints; nothing here limits their range.
	 */
	public int type;

	public int value;
}
