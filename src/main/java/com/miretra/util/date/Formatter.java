package com.miretra.util.date;

import java.util.Date;

/**
 * Turns a date into display text.
 */
public interface Formatter {

	String format(Date date);
}
