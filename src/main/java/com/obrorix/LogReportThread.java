/*
 * Sends the applet's log to the page as an error through JsBridge, on its own thread so the caller
 * returns at once.
 */
package com.obrorix;

import com.obrorix.diagnostics.JsBridge;

/**
 * Thread reporting the log content as an error through the JavaScript bridge.
 *
 */
final class LogReportThread extends Thread {

    private CardReaderApplet applet;

    LogReportThread(CardReaderApplet applet) {
        super();
        this.applet = applet;
    }

    @Override
    public final void run() {

        final String lineBreak = "<br/>";

        StringBuilder msg = new StringBuilder("Détails du log:\n\n").append(this.applet.logBuffer);
        // Puts "<br/>" before each newline; stepping 6 past the match skips the tag and newline,
        // so "a\nb" becomes "a<br/>\nb".
        for (int pos = 0; (pos = msg.indexOf("\n", pos)) >= 0; pos += lineBreak.length() + 1) {
            msg.insert(pos, lineBreak);
        }

        Exception ex = new Exception(msg.toString());
        ex.setStackTrace(new StackTraceElement[]{});

        new JsBridge(this.applet.cardReader.getWindow()).reportError(ex);
    }
}
