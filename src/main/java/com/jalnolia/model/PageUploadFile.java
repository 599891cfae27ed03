/*
 * Turns a list of page entries into a gzip-compressed byte array for upload, returning cachedBytes
 * instead when it is set. Each entry becomes a big-endian long timestamp, then int value and int
 * extra, which is 16 bytes before compression. Any failure yields null, which save treats as
 * nothing to write.
 */
package com.jalnolia.model;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;

/**
 * 分页数据
 * 
 */
public class PageUploadFile extends UploadFile {
	protected List<PageEntry> pages;


	public PageUploadFile(String key, String prefix, String date, List<PageEntry> pages) {
		this.key = key;
		this.prefix = prefix;
		this.date = date;
		
		// Copies the entries into a list of its own, so later changes to the caller's list do not
		// alter what is encoded; null gives an empty list.
		this.pages = new ArrayList<PageEntry>();
		if (pages != null) {
			for (int i = 0; i < pages.size();i++) {
				this.pages.add(pages.get(i));
			}
		}
	}
	

	@Override
	public byte[] encode() {
		if (cachedBytes == null) {
			return encodePages();
		}
		return cachedBytes;
	}


	private byte[] encodePages() {
		ByteArrayOutputStream outputStream = null;
		GZIPOutputStream gos = null;
		byte[] result = null;
		try {
			outputStream = new ByteArrayOutputStream();
			gos = new GZIPOutputStream(outputStream);
			BufferedOutputStream bos = new BufferedOutputStream(gos);
			DataOutputStream dos = new DataOutputStream(bos);
			if (dos != null) {
				for (PageEntry page : this.pages) {
					dos.writeLong(page.timestamp);
					dos.writeInt(page.value);
					dos.writeInt(page.extra);
				}
				// Flush pushes the buffered bytes into gzip and finish writes the gzip trailer;
				// both must come before toByteArray or the array is cut short.
				dos.flush();
				gos.finish();
				result = outputStream.toByteArray();
			}
		} catch (Exception exception) {
			// on failure the result stays null
		} finally {
			if (gos != null) {
				try {
					gos.close();
				} catch (IOException ioException) {
					ioException.printStackTrace();
					result = null;
				}
			}
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException ioException) {
					ioException.printStackTrace();
					result = null;
				}
			}
		}
		return result;
	}
}
