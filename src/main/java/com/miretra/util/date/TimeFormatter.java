/*
 * Formats the time of a Date with one of two patterns from string resources, picking the shorter
 * one when the minute is zero. A null date yields null rather than text.
 */
package com.miretra.util.date;

import android.content.res.Resources;

import com.miretra.mea.app.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Formatter for times
 * 
 */
public class TimeFormatter implements Formatter {

	SimpleDateFormat formatter;
	SimpleDateFormat formatterNoMinutes;
	Locale locale;

	public TimeFormatter(Resources res) {
		this.locale = res.getConfiguration().locale;
		this.formatter = new SimpleDateFormat(res.getString(R.string.format_time), locale);
		this.formatterNoMinutes = new SimpleDateFormat(res.getString(R.string.format_time_no_minutes), locale);
	}

	/*
	 * (non-Javadoc)
	 * @see com.miretra.util.date.Formatter#format(java.util.Date)
	 */
	@Override
	public String format(Date date) {
		String timeStr;
		// Null passes straight through as a null result, so callers must accept a null string.
		if (date == null) {
			timeStr = null;
		} else {
			Calendar calendar = Calendar.getInstance(locale);
			calendar.setTime(date);
			int minutes = calendar.get(Calendar.MINUTE);
			// On the hour, such as 9:00, the no-minutes pattern is used, while 9:30 uses the full
			// pattern.
			if (minutes == 0) {
				timeStr = formatterNoMinutes.format(date);
			} else {
				timeStr = formatter.format(date);
			}
		}
		return timeStr;
	}
}
