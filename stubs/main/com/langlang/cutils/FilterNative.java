package com.langlang.cutils;

/**
 * Stand-in for the ECG maker's native filter library, which no registry serves: the same call,
 * done in Java.
 */
public class FilterNative {

	/**
	 * Filters the first length samples forward and then backward with the IIR filter whose
	 * denominator and numerator coefficients are given (count of each: order + 1), so the result
	 * has no phase shift.
	 */
	public static double[] ZeroPhaseFilter(double[] input, int length, double[] den, double[] num, int count) {
		double[] forward = filter(input, length, den, num, count);
		double[] reversed = new double[length];
		for (int i = 0; i < length; i++) {
			reversed[i] = forward[length - 1 - i];
		}
		double[] backward = filter(reversed, length, den, num, count);
		double[] output = new double[length];
		for (int i = 0; i < length; i++) {
			output[i] = backward[length - 1 - i];
		}
		return output;
	}

	/** Direct form: den[0] y[n] = sum num[k] x[n-k] - sum(k >= 1) den[k] y[n-k], from rest. */
	private static double[] filter(double[] x, int length, double[] den, double[] num, int count) {
		double[] y = new double[length];
		for (int n = 0; n < length; n++) {
			double sum = 0;
			for (int k = 0; k < count && k <= n; k++) {
				sum += num[k] * x[n - k];
				if (k > 0) {
					sum -= den[k] * y[n - k];
				}
			}
			y[n] = sum / den[0];
		}
		return y;
	}
}
