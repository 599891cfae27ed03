package com.jalnolia.config;

/**
 * The commands of the USB recorder's serial protocol. A frame is: the header 0xA5, the command,
 * the payload length (4 bytes, little-endian), the payload, and a checksum (the low 8 bits of the
 * sum of all the bytes before it). The recorder answers each command with one frame:
 * - readDataOnCommand (0x01, payload 1 = accepted; another payload byte = rejected) acknowledges;
 * - the command of syncTimeCommand (0x02) gives the length of the file asked for (4 bytes);
 * - the command of pingCommand (0x03) carries a chunk of that file.
 * syncTimeCommand is only the 6-byte head of a frame, and queryStatusCommand only the header and
 * command (0x04) of a firmware data packet, whose length, data and checksum follow.
 */
public class DeviceCommands {

	public static final byte[] readDataOnCommand = frame(0x01, 0x01);

	public static final byte[] syncTimeCommand = { (byte) 0xA5, 0x02, 0, 0, 0, 0 };

	public static final byte[] pingCommand = frame(0x03);

	public static final byte[] queryStatusCommand = { (byte) 0xA5, 0x04 };

	/** Ends a firmware update: the recorder installs what it was sent. */
	public static final byte[] resetCommand = frame(0x05);

	public static final byte[] startRecordCommand = frame(0x06);

	public static final byte[] stopRecordCommand = frame(0x07);

	/** Ask for a file: RKeXECG.INF (0), RKeXECG.DAT (1), RKeXPM.DAT (2). */
	public static final byte[] setModeZeroCommand = frame(0x10, 0);

	public static final byte[] setModeOneCommand = frame(0x10, 1);

	public static final byte[] setModeTwoCommand = frame(0x10, 2);

	/** The next chunk of the file (8), the last chunk again (9), the file is complete (10). */
	public static final byte[] setIntervalEightCommand = frame(0x11, 8);

	public static final byte[] setIntervalNineCommand = frame(0x11, 9);

	public static final byte[] setIntervalTenCommand = frame(0x11, 10);

	/** A whole frame of the command with the payload bytes. */
	public static byte[] frame(int command, int... payload) {
		// Header, command, four length bytes and checksum make 7 bytes; frame(0x10, 1) is 8 bytes
		// long.
		byte[] frame = new byte[7 + payload.length];
		frame[0] = (byte) 0xA5;
		frame[1] = (byte) command;
		for (int i = 0; i < 4; i++) {
			// The count of payload bytes, little-endian: byte 2 holds the lowest 8 bits.
			frame[2 + i] = (byte) (payload.length >> 8 * i);
		}
		for (int i = 0; i < payload.length; i++) {
			// Each payload int is cut to its low 8 bits.
			frame[6 + i] = (byte) payload[i];
		}
		int sum = 0;
		for (int i = 0; i < frame.length - 1; i++) {
			// Masked so bytes above 0x7F add as 128..255 rather than as negatives.
			sum += frame[i] & 0xFF;
		}
		// The cast keeps the low 8 bits. For frame(0x01, 0x01): 0xA5 + 0x01 + 0x01 + 0x01 = 0xA8.
		frame[frame.length - 1] = (byte) sum;
		return frame;
	}
}
