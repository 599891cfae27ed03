package device;

import com.c.a.b;
import com.jalnolia.config.DeviceCommands;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * Stand-in for the USB ECG recorder, a device these machines lack, on the FTDI driver's
 * stand-in. It holds its three files (RKeXECG.INF, RKeXECG.DAT, RKeXPM.DAT) and answers the
 * commands of DeviceCommands: the length of the file asked for, its chunks, acknowledgements; it
 * opens and closes its recording, and takes a firmware update packet by packet.
 */
public class UsbRecorder implements b.Port {

	private static final int CHUNK = 500;

	private final byte[][] files;

	private byte[] file;

	private int position;

	private byte[] lastChunk;

	private boolean silent;

	private int packetsToReject;

	public boolean recording;

	public final ByteArrayOutputStream firmware = new ByteArrayOutputStream();

	public boolean firmwareInstalled;

	private UsbRecorder(byte[]... files) {
		this.files = files;
	}

	/** Plugs in a recorder holding these INF, DAT and PM files. */
	public static UsbRecorder attach(byte[] inf, byte[] dat, byte[] pm) {
		UsbRecorder recorder = new UsbRecorder(inf, dat, pm);
		b.attach(recorder);
		return recorder;
	}

	/** From now on the recorder answers nothing. */
	public void goSilent() {
		silent = true;
	}

	/** Rejects the next firmware packets, as a packet spoilt on the line would be. */
	public void rejectPackets(int count) {
		packetsToReject = count;
	}

	private static byte[] ack(boolean accepted) {
		return DeviceCommands.frame(0x01, accepted ? 0x01 : 0x00);
	}

	private static int length(byte[] frame) {
		return (frame[2] & 0xFF) | (frame[3] & 0xFF) << 8 | (frame[4] & 0xFF) << 16 | (frame[5] & 0xFF) << 24;
	}

	@Override
	public synchronized byte[] answer(byte[] written) {
		if (silent) {
			return new byte[0];
		}
		int sum = 0;
		for (int i = 0; i < written.length - 1; i++) {
			sum += written[i] & 0xFF;
		}
		if ((byte) sum != written[written.length - 1]) {
			return ack(false);
		}
		switch (written[1]) {
			case 0x04:
				if (packetsToReject > 0) {
					packetsToReject--;
					return ack(false);
				}
				firmware.write(written, 6, length(written));
				return ack(true);
			case 0x05:
				firmwareInstalled = true;
				return ack(true);
			case 0x06:
			case 0x07:
				recording = written[1] == 0x06;
				return ack(true);
			case 0x10:
				file = files[written[6]];
				position = 0;
				int size = file.length;
				return DeviceCommands.frame(0x02, size & 0xFF, size >> 8 & 0xFF, size >> 16 & 0xFF, size >> 24 & 0xFF);
			case 0x11:
				if (written[6] == 8) {
					lastChunk = Arrays.copyOfRange(file, position, Math.min(file.length, position + CHUNK));
					position += lastChunk.length;
				} else if (written[6] == 10) {
					return ack(true);
				}
				int[] payload = new int[lastChunk.length];
				for (int i = 0; i < payload.length; i++) {
					payload[i] = lastChunk[i];
				}
				return DeviceCommands.frame(0x03, payload);
			default:
				return ack(false);
		}
	}
}
