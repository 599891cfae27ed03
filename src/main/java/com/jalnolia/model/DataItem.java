package com.jalnolia.model;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * One analysis item: its name and its data, a JSON array of the times it was found.
 */
public class DataItem implements Serializable {

	private String name;

	private String data;

	public void setName(String name) {
		this.name = name;
	}

	public void setData(String data) {
		this.data = data;
	}

	/** The name and how often the item was found, as one list row. */
	public String getDescription() {
		int count = 0;
		try {
			// Null data counts 0; unparseable JSON also leaves 0, giving e.g. "name (0)".
			count = data == null ? 0 : new JSONArray(data).length();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// A null name shows as "null".
		return name + " (" + count + ")";
	}
}
