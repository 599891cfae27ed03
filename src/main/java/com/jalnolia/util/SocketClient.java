/*
 * Sends attachments or files to the configured server over a fresh blocking connection per call
 * and reports whether the reply text was exactly SUCCESS. The server address is resolved once and
 * cached. Each call connects through tryConnect, lets PacketCodec write the request and read the
 * reply, then closes the channel. send keeps its channel in a field and clears it afterwards,
 * while sendFiles uses a local channel.
 */
package com.jalnolia.util;

import com.jalnolia.model.Attachment;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.nio.channels.SocketChannel;
import java.util.List;

import com.jalnolia.config.AppConfig;

public class SocketClient {
	private SocketAddress address;
	SocketChannel channel = null;

	public synchronized boolean send(List<Attachment> attachments) {
		boolean success = false;
		PacketCodec codec = new PacketCodec();
		try {
			channel = tryConnect(SocketChannel.open());
			boolean isConnected = channel != null;
			// address is still null when the host could not be resolved; tryConnect then returns
			// the unconnected channel, so both checks are needed.
			if (address == null || !isConnected) {
				return false;
			}
			codec.writePackets(channel, attachments);
			String sendResult = codec.readResponse(channel);
			// Any reply other than exactly SUCCESS, including the null returned on a read failure,
			// leaves success false.
			if (sendResult != null && "SUCCESS".equals(sendResult)) {
				success = true;
			}
		} catch (Exception e) {
		} finally {
			try {
				channel.socket().close();
				channel.close();
				channel = null;
			} catch (Exception ex) {
				try {
					channel.socket().close();
					channel.close();
					channel = null;
				} catch (Exception exx) {
				}
			}
		}
		return success;
	}
	
	public void disconnect() {
		try {
			channel.socket().shutdownInput();
			channel.socket().shutdownOutput();
			channel.socket().close();
			channel.close();
			channel = null;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public boolean sendFiles(List<File> l, String key) {
		boolean success = false;
		PacketCodec codec = new PacketCodec();
		SocketChannel channel = null;
		try {
			channel = tryConnect(SocketChannel.open());
			boolean isConnected = channel != null;
			if (address == null || !isConnected) {
				return false;
			}
			codec.writeFiles(channel, l, key);
			String sendResult = codec.readResponse(channel);
			if (sendResult != null && "SUCCESS".equals(sendResult)) {
				success = true;
			}
		} catch (Exception ex) {
		} finally {
			try {
				channel.socket().close();
				channel.close();
			} catch (Exception ex) {
				try {
					channel.socket().close();
					channel.close();
				} catch (Exception e) {
				}
			}
		}
		return success;
	}

	private static SocketAddress createAddress() throws UnknownHostException {
		return new InetSocketAddress(
				InetAddress.getByName(AppConfig.getInstance().getServerHost()),
				AppConfig.getInstance().getNioPort());
	}

	// Up to three connection attempts, 1.5 s apart; a failed connect closes its channel, so each
	// retry opens a new one. Returns the connected channel, or null.
	private SocketChannel tryConnect(SocketChannel channel)
			throws InterruptedException, IOException {
		// Resolution is retried on each call until it succeeds; after that, calls reuse the cached
		// address.
		if (address == null) {
			resolveAddress();
		}
		if (address == null) {
			return channel;
		}
		boolean state = true;
		boolean isAlive = false;
		try {
			// Each attempt waits up to 8 s for the connect and then sets a 12 s socket read
			// timeout.
			channel.socket().connect(address, 8000);
			channel.socket().setSoTimeout(12000);
			isAlive = true;
		} catch (Exception ex) {
		}
		if (!isAlive) {
			Thread.sleep(1500);
			channel = SocketChannel.open();
			try {
				channel.socket().connect(address, 8000);
				channel.socket().setSoTimeout(12000);
				isAlive = true;
			} catch (Exception ex) {
			}
		}
		if (!isAlive) {
			Thread.sleep(1500);
			channel = SocketChannel.open();
			try {
				channel.socket().connect(address, 8000);
				channel.socket().setSoTimeout(12000);
			} catch (Exception ex) {
				// Only a failure of the third attempt yields null; a success on any attempt
				// returns that attempt's channel.
				state = false;
			}
		}
		return state ? channel : null;
	}

	private synchronized void resolveAddress() {
		try {
			address = createAddress();
		} catch (UnknownHostException e) {
			e.printStackTrace();
			// Leaving address null makes tryConnect skip connecting, so the send methods return
			// false.
			address = null;
		}
	}
}
