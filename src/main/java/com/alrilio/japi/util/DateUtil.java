/*
 * Formats the current time and parses date text using a SimpleDateFormat built once per instance,
 * defaulting to four-digit year, month and day digits, and exposes millisecond counts for common
 * time units.
 */
package com.alrilio.japi.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * <pre>
 * DateUtil Class
 * 날짜 데이터 처리 관련 Class
 *
 * </pre>
 */
public class DateUtil {

	public static final String DEFAULT_DATE_FORMAT_PATTERN = "yyyyMMdd";
	public static final long MILLISECOND = 1;
	public static final long SECOND = MILLISECOND * 1000;
	public static final long MINUTE = SECOND * 60;
	public static final long HOUR = MINUTE * 60;
	/**
	 * Works out to 1000 * 60 * 60 * 24 = 86,400,000 milliseconds.
	 */
	public static final long DAY = HOUR * 24;

	private final SimpleDateFormat format;
	
	public DateUtil() {
		this(DEFAULT_DATE_FORMAT_PATTERN);
	}
	
	public DateUtil(String pattern) {
		this.format = new SimpleDateFormat(pattern);
	}
	
	public String getCurrentDateTime() {
		return this.format.format(new Date());
	}
	
	public String getCurrentDateTime(String format) {
		return getCurrentDateTime(new SimpleDateFormat(format));
	}
	
	/**
	 * A null formatter falls back to the instance's own pattern instead of failing.
	 */
	public String getCurrentDateTime(SimpleDateFormat format) {
		if (format != null) {
			return format.format(new Date());
		} else {
			return getCurrentDateTime();
		}
			
	}
	
	public Date parse(String value) throws ParseException {
		
		// SimpleDateFormat keeps mutable state while parsing, so callers sharing this formatter
		// are serialized on it.
		synchronized (this.format) {
			return this.format.parse(value);
		}
		
	}

}
