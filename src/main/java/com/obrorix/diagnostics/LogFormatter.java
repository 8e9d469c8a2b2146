package com.obrorix.diagnostics;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * Simple log formatter: optional date, thread, level and message.
 * 
 */
public final class LogFormatter extends Formatter {

	/**
	 * Null means lines get no date prefix.
	 */
	private SimpleDateFormat dateFormat = null;

	public LogFormatter() {
		this(true);
	}

	/**
	 * Primary class constructor.
 	 * @param withDate If true, each log line will be prefixed with the current date and time.
	 */
	public LogFormatter(boolean withDate) {
		if (withDate) {
			// "SSSS" pads milliseconds to four digits, e.g. 7 ms gives "0007".
			this.dateFormat = new SimpleDateFormat("[dd/MM/yy HH:mm:ss:SSSS] ");
		}
	}

	@Override
	public final String format(LogRecord record) {
		StringBuilder sb = new StringBuilder();
		String message = formatMessage(record);
		String thread = "T" + record.getThreadID();
		
		// Get thread name if possible
		try {
			// The name comes from the thread calling format, which may not be the one that logged.
			// Names longer than six characters keep the "T" + ID label.
			String threadNumber = Thread.currentThread().getName();
			if (threadNumber.length() <= 6)
				thread = threadNumber;
		} catch (Exception ex) {
		}

		if (dateFormat != null) {
			// The timestamp is taken at format time, not from the record.
			sb.append(dateFormat.format(Calendar.getInstance().getTime()));
		}
		sb.append("(").append(thread).append(") ");

		// Right-aligned to six characters, e.g. "  INFO", "SEVERE".
		sb.append(String.format("%6s", record.getLevel().getLocalizedName()));
		sb.append(": ");
		sb.append(message);
		
		sb.append("\n");
		if (record.getThrown() != null) {
			try {
				StringWriter sw = new StringWriter();
				PrintWriter pw = new PrintWriter(sw);
				record.getThrown().printStackTrace(pw);
				pw.close();
				sb.append(sw.toString());
			} catch (Exception ex) {} 
		}
		return sb.toString();
	}

}
