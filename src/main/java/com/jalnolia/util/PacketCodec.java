/*
 * Encodes attachments into one length-prefixed binary request on a socket channel and reads back
 * the server's whole reply as text. writeFiles loads files into Attachments and hands them to
 * writePackets. writePackets sizes the buffer with computePacketSize, writes it, then shuts down
 * output so the server sees the request end. readResponse then reads until end of stream and
 * closes the channel.
 */
package com.jalnolia.util;

import com.jalnolia.model.Attachment;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.List;

import com.jalnolia.config.AppConfig;

public class PacketCodec {
	public String readResponse(SocketChannel channel) {
		String response = null;
		int recNum = 0;
		ByteBuffer rb = null;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			rb = ByteBuffer.allocate(7);
			// Loops until read returns -1, which happens once the server closes its side; the
			// 7-byte buffer only limits each chunk, not the reply size.
			while ((recNum = channel.read(rb)) >= 0) {
				rb.flip();
				byte[] b = new byte[recNum];
				rb.get(b);
				out.write(b);
				rb.clear();
			}
			byte[] w = out.toByteArray();
			// Any read or decoding failure is swallowed and leaves response null, which callers
			// treat as failure.
			response = new String(w, AppConfig.getInstance().getEncoding());
		} catch (Exception ex) {
		} finally {
			try {
				channel.socket().shutdownInput();
				channel.socket().close();
				channel.close();
			} catch (Exception ex) {
			}
		}
		try {
			out.close();
		} catch (Exception e) {
		}
		return response;
	}

	private byte[] readFile(File file) throws IOException {
		FileInputStream fis = new FileInputStream(file);
		BufferedInputStream bis = new BufferedInputStream(fis);
		int size = (int) file.length();
		byte[] data = new byte[size];
		int tempByte = 0;
		int byteread = 0;
		while ((tempByte = bis.read(data, byteread, size - byteread)) > 0) {
			byteread += tempByte;
		}
		bis.close();
		fis.close();
		return data;
	}

	// Layout: total length, count flag, tag, key, name/data pairs, end marker
	public void writePackets(SocketChannel channel, List<Attachment> fileData) {
		ByteBuffer dsc = null;
		try {
			// The 20 bytes cover the total-length int, the count flag, the tag's length int and
			// the 8-byte tag; 4 is the key's length int, and 6 is the end marker's length int plus
			// "EN". One file named "a" with 3 data bytes and key "k" gives 20+4+1+12+6 = 44.
			int h = 20;
			h += 4;
			h += fileData.get(0).key.getBytes().length;
			h += computePacketSize(fileData);
			h += 6;
			dsc = ByteBuffer.allocate(h);
			dsc.putInt(h);
			if (fileData.size() > 1)
				dsc.putInt(2);
			else
				dsc.putInt(1);
			dsc.putInt("langlang".getBytes().length);
			dsc.put("langlang".getBytes());
			dsc.putInt(fileData.get(0).key.getBytes().length);
			dsc.put(fileData.get(0).key.getBytes());
			for (Attachment l : fileData) {
				dsc.putInt(l.name.getBytes().length);
				dsc.put(l.name.getBytes());
				dsc.putInt(l.data.length);
				dsc.put(l.data);
			}
			dsc.putInt(2);
			dsc.put("EN".getBytes());
			dsc.flip();
			channel.write(dsc);
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (dsc != null) {
				dsc.clear();
			}
			try {
				channel.socket().shutdownOutput();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private int computePacketSize(List<Attachment> fileData) {
		int size = 0;
		for (int i = 0; i < fileData.size(); i++) {
			Attachment l = (Attachment) fileData.get(i);
			size += 4;
			size += l.name.getBytes().length;
			size += 4;
			size += l.data.length;
		}
		return size;
	}

	public void writeFiles(SocketChannel channel, List<File> l, String key)
			throws IOException {
		List<Attachment> fileData = new ArrayList<Attachment>();
		for (int i = 0; i < l.size(); i++) {
			File file = l.get(i);
			fileData.add(new Attachment(key, file.getName(), readFile(file),
					file.getAbsolutePath()));
		}
		writePackets(channel, fileData);
	}
}
