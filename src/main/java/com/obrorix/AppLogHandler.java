package com.obrorix;

import java.util.logging.Handler;
import java.util.logging.LogRecord;

/**
 * Log handler that hands each accepted record, formatted by its formatter, to the registered card
 * reader core, which shows it in the applet log. Records that come before register() go nowhere.
 */
public class AppLogHandler extends Handler {

    /** Core receiving the log lines, set by register(). */
    private static CardReaderCore core = null;

    /**
     * Sends the log lines of every handler to this core.
     *
     * @param core the running card reader core
     */
    public static void register(CardReaderCore core) {
        AppLogHandler.core = core;
    }

    @Override
    public void publish(LogRecord record) {
        CardReaderCore target = AppLogHandler.core;
        if (target != null && this.isLoggable(record)) {
            target.appendLog(this.getFormatter().format(record));
        }
    }

    @Override
    public void flush() {
    }

    @Override
    public void close() {
    }
}
