package com.velraria.core;

import java.io.IOException;

/** The receiving side of the serial port to the device. */
public interface PortReader {

	/** Reads what has arrived into the buffer; the number of bytes read. */
	int read(byte[] buffer) throws IOException;
}
