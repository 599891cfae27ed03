package com.velraria.protocol;

import com.velraria.core.BaseThread;
import com.velraria.core.PortWriter;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Sends the commands to the device, in the frame layout of FrameScanner (header 0xAA 0x55, the
 * command, the length, the sub-command, the payload, and the low byte of the sum of the frame
 * before it).
 */
public class CommandSender extends BaseThread {

	/**
	 * The queue is static, so all senders share it, and commands queued before the thread starts
	 * wait here.
	 */
	private static final LinkedBlockingQueue<byte[]> queue = new LinkedBlockingQueue<byte[]>();

	private final PortWriter writer;

	public CommandSender(PortWriter writer) {
		this.writer = writer;
	}

	static byte[] frame(int command, int subCommand, int... payload) {
		// The frame is two header bytes, then the command, the length, the sub-command and the
		// checksum, making 6 plus the payload.
		byte[] frame = new byte[6 + payload.length];
		frame[0] = (byte) 0xAA;
		frame[1] = 0x55;
		frame[2] = (byte) command;
		// The length counts the sub-command, the payload and the checksum, so it is 2 when there
		// is no payload.
		frame[3] = (byte) (payload.length + 2);
		frame[4] = (byte) subCommand;
		int sum = 0;
		for (int i = 0; i < payload.length; i++) {
			frame[5 + i] = (byte) payload[i];
		}
		for (int i = 0; i < frame.length - 1; i++) {
			sum += frame[i] & 0xFF;
		}
		// For frame(0x51, 0x01), the bytes AA 55 51 02 01 sum to 339 = 0x153, so the checksum is
		// 0x53.
		frame[frame.length - 1] = (byte) sum;
		return frame;
	}

	/** Answers the device's call for an answer (frame 0xFF/0x03). */
	public static void respond() {
		queue.offer(frame(0xFF, 0x03));
	}

	/** Asks the device for its sensor values (answered by frame 0x51). */
	public static void requestStatus() {
		queue.offer(frame(0x51, 0x01));
	}

	@Override
	public void run() {
		try {
			while (!stopped) {
				// The 100 ms timeout lets the loop see stopped even when no command arrives.
				byte[] frame = queue.poll(100, TimeUnit.MILLISECONDS);
				if (frame != null) {
					writer.write(frame);
				}
			}
		} catch (InterruptedException | IOException e) {
			// stopped, or the port closed
		}
	}
}
