/*
 * Formats a Date as text with a date pattern read from string resources, using the locale of the
 * resources' configuration and one SimpleDateFormat built in the constructor.
 */
package com.miretra.util.date;

import android.content.res.Resources;

import com.miretra.mea.app.R;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Formatter for date
 * 
 */
public class DateFormatter implements Formatter {

	SimpleDateFormat formatter;

	public DateFormatter(Resources res) {
		formatter = new SimpleDateFormat(res.getString(R.string.format_date), res.getConfiguration().locale);
	}

	@Override
	public String format(Date date) {
		return formatter.format(date);
	}
}
