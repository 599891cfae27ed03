package com.jalnolia.model;

/**
 * One entry of a paged upload file: a timestamp, a value and an extra value.
 */
public class PageEntry {
	/**
	 * A plain holder with public fields and no checks.
	 */
	public long timestamp;
	public int value;
	public int extra;
}
