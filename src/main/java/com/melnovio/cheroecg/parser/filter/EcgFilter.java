package com.melnovio.cheroecg.parser.filter;

import com.melnovio.cheroecg.model.BlockData;
import com.melnovio.cheroecg.model.SignalData;

/**
 * The SDK's ECG filtering and heart-rate stage. Points arrive at SAMPLE_RATE (the device's
 * samples, each with a midpoint before it); the baseline (a moving average over a block) is taken
 * off, each block of BLOCK points is reported with its signal quality, and R peaks (above 60 % of
 * the largest value of the last block, at least 250 ms apart) give the heart rate, reported once
 * a block when there are at least two beats.
 */
public class EcgFilter {

	public static final int SAMPLE_RATE = 500;

	private static final int BLOCK = 500;

	private FilterListener listener;

	private final int[] block = new int[BLOCK];

	private int count;

	private int quality;

	private long position;

	private long lastPeak = -1;

	private long beats;

	private long firstPeak;

	private int peakLimit;

	public void setListener(FilterListener listener) {
		this.listener = listener;
	}

	/**
	 * position and firstPeak are kept. With lastPeak at -1, the next peak starts a new count, and
	 * with peakLimit at 0 the next block finds no peaks.
	 */
	public synchronized void pause() {
		count = 0;
		lastPeak = -1;
		beats = 0;
		peakLimit = 0;
	}

	public synchronized void stop() {
		pause();
	}

	/** The device's motion; the ECG stage does not use it. */
	public void addMotion(int x, int y, int z) {
	}

	public synchronized void addPoint(int value, int signalQuality, int reverse) {
		// A reverse of 1 flips the sign of the point, which inverts the trace.
		block[count++] = reverse == 1 ? -value : value;
		quality = signalQuality;
		if (count == BLOCK) {
			// A long is used because 500 int points can overflow an int sum.
			long sum = 0;
			for (int point : block) {
				sum += point;
			}
			int[] filtered = new int[BLOCK];
			int max = 0;
			for (int i = 0; i < BLOCK; i++) {
				// The block's integer mean is subtracted. For example, a sum of 51000 gives a mean
				// of 102.
				filtered[i] = block[i] - (int) (sum / BLOCK);
				max = Math.max(max, filtered[i]);
				// peakLimit comes from the previous block, so the first block after a pause finds
				// no peaks. A peak must be at least its left neighbour and above its right; at the
				// block edges only one side is compared.
				if (peakLimit > 0 && filtered[i] > peakLimit && (i == 0 || filtered[i] >= filtered[i - 1])
						&& (i == BLOCK - 1 || filtered[i] > filtered[i + 1])
						&& (lastPeak < 0 || position + i - lastPeak >= SAMPLE_RATE / 4)) {
					if (lastPeak < 0) {
						firstPeak = position + i;
					} else {
						beats++;
					}
					lastPeak = position + i;
				}
			}
			// max starts at 0, so an all-negative block sets the limit to 0 and the next block
			// finds no peaks.
			peakLimit = max * 6 / 10;
			position += BLOCK;
			count = 0;
			// The listener must be set before the first full block. It is called while this lock
			// is held.
			listener.onBlockData(new BlockData(filtered));
			listener.onSignal(new SignalData(quality));
			if (beats > 0) {
				// For example, 10 beats over 5000 points give 60*500*10/5000 = 60 bpm. beats > 0
				// means the two peaks are at least 125 points apart, so the divisor is never 0.
				listener.notifyHeartRate((int) (60L * SAMPLE_RATE * beats / (lastPeak - firstPeak)));
			}
		}
	}
}
