package com.obrorix;

import netscape.javascript.JSObject;

/**
 * Interface for the host container of card reader.
 *
 */
public interface CardReaderHost {

    /**
     * Get value of a parameter from host.
     *
     * @param key name of parameter
     * @return value of parameter, null if anything when wrong.
     */
    String getParameter(String key);

    /**
     * Get host javascript window.
     *
     * @return javascript object of current window
     */
    JSObject getWindow();

    /**
     * Set current status of card reader.
     *
     * @param stat status: 0 known readers, 1 no reader, 2 unknown readers,
     * -1 unexpected error.
     * @param text user message for status. meant to be short, can change
     * quickly
     */
    void setStatus(int stat, String text);

    /**
     * Append a message to log.
     *
     * @param message the message to append
     */
    void appendLog(String message);

    /**
     * Display log content in a popup window.
     *
     */
    void showLogDetails();

    /**
     * Enables or disables the browser popup.
     *
     * @param browser indicate if should use browser or not
     */
    void setBrowserPopup(boolean browser);
}
