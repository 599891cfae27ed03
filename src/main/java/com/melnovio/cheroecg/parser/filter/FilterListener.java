package com.melnovio.cheroecg.parser.filter;

import com.melnovio.cheroecg.model.BlockData;
import com.melnovio.cheroecg.model.SignalData;

/**
 * What EcgFilter reports: each block of filtered samples, the signal quality, the heart rate.
 */
public abstract class FilterListener {

	public abstract void onBlockData(BlockData blockData);

	public abstract void onSignal(SignalData signal);

	/**
	 * Beats per minute, averaged from the first peak since the last pause.
	 */
	public abstract void notifyHeartRate(int value);
}
