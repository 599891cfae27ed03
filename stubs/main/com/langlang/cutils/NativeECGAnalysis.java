package com.langlang.cutils;

/**
 * Stand-in for the ECG maker's native analysis library, which no registry serves: the same call,
 * done in Java.
 */
public class NativeECGAnalysis {

	/** Samples on each side of a point that its baseline is averaged over. */
	private static final int HALF_WINDOW = 250;

	/**
	 * Returns the input less its baseline, the centred moving average over 2 * HALF_WINDOW + 1
	 * samples (fewer at the ends).
	 */
	public static double[] filterBaseline(double[] input) {
		double[] sums = new double[input.length + 1];
		for (int i = 0; i < input.length; i++) {
			sums[i + 1] = sums[i] + input[i];
		}
		double[] output = new double[input.length];
		for (int i = 0; i < input.length; i++) {
			int from = Math.max(0, i - HALF_WINDOW);
			int to = Math.min(input.length, i + HALF_WINDOW + 1);
			output[i] = input[i] - (sums[to] - sums[from]) / (to - from);
		}
		return output;
	}
}
