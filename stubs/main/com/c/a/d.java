package com.c.a;

import java.io.ByteArrayOutputStream;

/**
 * Stand-in for the FTDI D2xx driver's device (FT_Device), under the names the app calls: isOpen
 * e(), the line settings, write b(byte[], int), bytes waiting h(), read a(byte[], int), close f().
 * What is written goes to the attached Port; its answers wait to be read.
 */
public class d {

	private final b.Port port;

	private final ByteArrayOutputStream waiting = new ByteArrayOutputStream();

	private boolean open = true;

	d(b.Port port) {
		this.port = port;
	}

	public boolean e() {
		return open;
	}

	/** Resets the device. */
	public void k() {
	}

	/** Sets the bit mode. */
	public void a(byte mask, byte mode) {
	}

	/** Sets the baud rate. */
	public void a(int baudRate) {
	}

	/** Sets the data bits, stop bits and parity. */
	public void a(byte dataBits, byte stopBits, byte parity) {
	}

	/** Sets the flow control. */
	public void a(short flowControl, byte xon, byte xoff) {
	}

	/**
	 * The answer is already waiting before this returns; a real FTDI device replies over the line
	 * later.
	 */
	public synchronized int b(byte[] data, int length) {
		byte[] written = new byte[length];
		System.arraycopy(data, 0, written, 0, length);
		byte[] answer = port.answer(written);
		waiting.write(answer, 0, answer.length);
		return length;
	}

	public synchronized int h() {
		return waiting.size();
	}

	public synchronized int a(byte[] buffer, int length) {
		byte[] all = waiting.toByteArray();
		int read = Math.min(length, all.length);
		System.arraycopy(all, 0, buffer, 0, read);
		waiting.reset();
		waiting.write(all, read, all.length - read);
		return read;
	}

	public void f() {
		open = false;
	}
}
