package com.velraria.core;

import java.io.IOException;

/** The sending side of the serial port to the device. */
public interface PortWriter {

	/**
	 * Writes one whole frame. An IOException ends CommandSender's loop.
	 */
	void write(byte[] frame) throws IOException;
}
