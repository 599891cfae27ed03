/*
 * Groups upload records by key in memory. addEntry wraps each non-null list in an upload object
 * chosen by device type and appends it to that key's list. getEntries hands out a snapshot, and
 * removeEntries drops a key. Every access to the map goes through the lock object.
 */
package com.jalnolia.util;

import com.jalnolia.model.DetailedRecords;
import com.jalnolia.model.PageUploadFile;
import com.jalnolia.model.SensorUploadFile;
import com.jalnolia.model.UploadFile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SensorDataCache {

	private Object lock = new Object();
	private Map<String, List<UploadFile>> entriesByKey = new HashMap<String, List<UploadFile>>();

	public synchronized void addEntry(String userPlatformId, String deviceType, String key, List entries) {
		synchronized (lock) {
			if (entries != null) {
				UploadFile uploadFile = createEntry(userPlatformId, deviceType, key, entries);
				// A null device type produces no entry, so nothing is stored.
				if (uploadFile == null) {
					return;
				}
				// The first entry for a key creates its list, and later ones append in call order,
				// so duplicates are kept.
				List<UploadFile> uploadFiles = entriesByKey.get(key);
				if (uploadFiles == null) {
					uploadFiles = new ArrayList<UploadFile>();
					uploadFiles.add(uploadFile);
					entriesByKey.put(key, uploadFiles);
				} else {
					uploadFiles.add(uploadFile);
				}
			}
		}
	}

	public synchronized void removeEntries(String key) {
		synchronized (lock) {
			entriesByKey.remove(key);
		}
	}

	public List<UploadFile> getEntries(String key) {
		synchronized (lock) {
			List<UploadFile> entries = entriesByKey.get(key);
			// A copy is returned, so callers can read it while entries are added.
			return entries == null ? null : new ArrayList<UploadFile>(entries);
		}
	}

	private UploadFile createEntry(String userPlatformId, String deviceType, String key, List entries) {
		if (deviceType == null) {
			return null;
		}
		// Only the two exact device type strings get their own classes, and every other non-null
		// type becomes a SensorUploadFile.
		if (deviceType.equals("Step_Cal")) {
			return new PageUploadFile(userPlatformId, deviceType, key, entries);
		} else if (deviceType.equals("Accel_Vector")) {
			return new DetailedRecords(userPlatformId, deviceType, key, entries);
		} else {
			return new SensorUploadFile(userPlatformId, deviceType, key, entries);
		}
	}
}
