/*
 * Formats and parses dates with SimpleDateFormat instances cached per pattern and per thread,
 * because a SimpleDateFormat keeps mutable state while it works. getFormatter looks up the
 * pattern's ThreadLocal and, on first use, creates and registers it under a lock. Each thread then
 * lazily builds its own formatter on its first get.
 */
package com.jalnolia.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class DateFormatCache {
	private static final Object lock = new Object();
    private static Map<String, ThreadLocal<SimpleDateFormat>> formatters = new HashMap<String, ThreadLocal<SimpleDateFormat>>();

    private static SimpleDateFormat getFormatter(final String pattern) {
        ThreadLocal<SimpleDateFormat> t = (ThreadLocal<SimpleDateFormat>)formatters.get(pattern);
        if (t == null) {
        	synchronized(lock){
	            // Re-reads under the lock so two threads that both missed the first lookup
	            // register only one ThreadLocal for the pattern.
	            t = (ThreadLocal<SimpleDateFormat>)formatters.get(pattern);
	            if (t == null) {
	                t = new ThreadLocal<SimpleDateFormat>() {
	                    protected SimpleDateFormat initialValue() {
	                        return createFormatter();
	                    }
	 
	                    protected SimpleDateFormat createFormatter() {
	                        return new SimpleDateFormat(pattern);
	                    }
	                };
	                formatters.put(pattern, t);
	            }
        	}
        }
        return (SimpleDateFormat)t.get();
    }

    public static String formatDate(final Date date, final String pattern) {
        SimpleDateFormat sdf = (SimpleDateFormat)getFormatter(pattern);        
        return sdf.format(date);
    }
    
    public static Date parseDate(String date, final String pattern) throws ParseException {
        SimpleDateFormat sdf = (SimpleDateFormat)getFormatter(pattern);
        return sdf.parse(date);
    }
}
