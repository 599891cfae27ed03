package com.jalnolia.model;

import com.jalnolia.util.PacketParser;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 上传文件基类
 * 
 */
public abstract class UploadFile {
	protected String key;
	protected String prefix;
	protected String date;
	protected byte[] cachedBytes = null;
	
	/** 获取文件关键字 */
	public String getKey() {return key;}
	
	/** 获取文件名称 */
	public String getFileName() {
		StringBuilder sb = new StringBuilder();
		sb.append(prefix);
		sb.append("_");
		sb.append(date);
		sb.append(".edx");
		return sb.toString();
	}
	
	/** 编码为字节数组 */
	public abstract byte[] encode();
	
	/**
	 * Writes the encoded bytes under the dated data directory for this key; nothing when encoding
	 * failed. I/O failures are printed and not thrown, so callers get no signal that the write
	 * failed.
	 */
	public void save() {
		byte[] bytes = encode();
		if (bytes == null) {
			return;
		}
		String dirPath = PacketParser.buildDataFilePath(date, key);
	    File dir = new File(dirPath);
	    if (!dir.exists()) {
	        dir.mkdirs();
	    }
		// The directory is created first because FileOutputStream does not create missing parent
		// directories.
		String path = PacketParser.getfilePath(prefix,date,key);
		BufferedOutputStream bos = null;
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(path);
			bos = new BufferedOutputStream(fos);
			bos.write(bytes);
			bos.flush();
		} catch (FileNotFoundException fileException) {
			fileException.printStackTrace();
		} catch (IOException ioException) {
			 ioException.printStackTrace();
		} finally {
			// Closing the buffered stream also closes the file stream beneath it, so fos is closed
			// only through bos.
			if (bos != null) {
			    try {
			        bos.close();
			    } catch (IOException ioException) {
			        ioException.printStackTrace();
			    }
			}
		}
	}

	/**
	 * Same as save, but it uses the directory from buildStoragePath(key) and the path from
	 * getBaseFilePath.
	 */
	public void saveBackup() {
		byte[] bytes = encode();
		if (bytes == null) {
			return;
		}
		String dirPath = PacketParser.buildStoragePath(key);
		File dir = new File(dirPath);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		String path = PacketParser.getBaseFilePath(prefix,date,key);
		BufferedOutputStream bos = null;
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(path);
			bos = new BufferedOutputStream(fos);
			bos.write(bytes);
			bos.flush();
		} catch (FileNotFoundException fileException) {
			fileException.printStackTrace();
		} catch (IOException ioException) {
			ioException.printStackTrace();
		} finally {
			if (bos != null) {
				try {
					bos.close();
				} catch (IOException ioException) {
					ioException.printStackTrace();
				}
			}
		}
	}
}
