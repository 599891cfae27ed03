/*
 * Process-wide state that CommandParser writes: status takes fixed codes on power, program and run
 * frames, level becomes 1 or 2, and reset restores the start status and clears programs.
 */
package com.velraria.protocol;

import com.velraria.core.DataModel;

import java.util.ArrayList;
import java.util.List;

/**
 * device status
 */
public class DeviceState {
	public static int status = 0x2006;
	public static int level = 2; // 1 or 2
	public static final int[] speedNames = new int[] {};
	public static final int[] modeNames = new int[] {};
	
	protected static List<DataModel.Program> programs = new ArrayList<DataModel.Program>();

	/**
	 * reset variables
	 */
	public static void reset() {
		status = 0x2006;
		// Clear programs
		if (programs != null) {
			programs.clear();
		}
	}
}
