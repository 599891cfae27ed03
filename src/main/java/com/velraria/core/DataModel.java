package com.velraria.core;

import java.util.ArrayList;
import java.util.List;

/**
 * What the device reports: whether it answered the status request, and its programs.
 */
public class DataModel {

	/** Set when the device's sensor values (frame 0x51) arrive. */
	public static volatile boolean responseReceived;

	/** A program: its index and its points. */
	public static class Program {
		public int index;
		/**
		 * Each program starts with an empty list, never null.
		 */
		public List<Point> points = new ArrayList<Point>();
	}

	/** A point of a program: a flag and a value. */
	public static class Point {
		public int flag;
		public int value;
	}
}
