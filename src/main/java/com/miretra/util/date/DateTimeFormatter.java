/*
 * Formats a Date with one of two date-time patterns from string resources, both built for the
 * resources' locale. Each call picks the pattern by whether the date's minute field is zero.
 */
package com.miretra.util.date;

import android.content.res.Resources;

import com.miretra.mea.app.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Formatter for dates and times
 * 
 */
public class DateTimeFormatter implements Formatter {

	SimpleDateFormat formatter;
	SimpleDateFormat formatterNoMinutes;
	Locale locale;

	public DateTimeFormatter(Resources res) {
		this.locale = res.getConfiguration().locale;
		this.formatter = new SimpleDateFormat(res.getString(R.string.format_datetime), res.getConfiguration().locale);
		this.formatterNoMinutes = new SimpleDateFormat(res.getString(R.string.format_datetime_no_minutes), res
				.getConfiguration().locale);
	}

	/*
	 * (non-Javadoc)
	 * @see com.miretra.util.date.Formatter#format(java.util.Date)
	 */
	@Override
	public String format(Date date) {
		String datetimeStr;
		Calendar calendar = Calendar.getInstance(locale);
		calendar.setTime(date);
		// The minute is read from a Calendar in the stored locale, so 14:00 takes the no-minutes
		// pattern and 14:05 takes the full one.
		int minutes = calendar.get(Calendar.MINUTE);
		if (minutes == 0) {
			datetimeStr = formatterNoMinutes.format(date);
		} else {
			datetimeStr = formatter.format(date);
		}
		return datetimeStr;
	}
}
