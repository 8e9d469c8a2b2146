/*
 * Background task that queries a Windows registry value with the reg tool and adds that value with
 * a fixed binary setting when the query exits with 1. It records the outcome in the package's user
 * preferences under omnikeyProtocols. The stored value is 2 when the query exits with any other
 * code, 1 when the add succeeds, and -1 when the add fails or anything throws. It logs through the
 * owning reader's logger.
 */
package com.obrorix.reader2;

import java.util.logging.Level;
import java.util.prefs.Preferences;

final class OmnikeyConfigThread extends Thread {

    private OmnikeyReader reader;

    OmnikeyConfigThread(OmnikeyReader reader) {
        super();
        this.reader = reader;
    }

    @Override
    public final void run() {
        try {

            String cmd = "reg query HKEY_LOCAL_MACHINE\\SYSTEM\\CurrentControlSet\\Control\\CardMan\\RFID\\ /v CardSearch";
            Process p;

            if (reader.logger.isLoggable(Level.FINEST)) {
                reader.logger.log(Level.FINEST, cmd);
            }

            p = Runtime.getRuntime().exec(cmd);
            // waitFor blocks until reg exits, so exitValue below returns a code instead of
            // throwing.
            p.waitFor();
            int value = p.exitValue();
            reader.logger.log(Level.INFO, "Check registry exit value: {0}", value);

            // Only exit code 1 leads to the add; any other query result, 0 included, stores 2 and
            // leaves the registry as it is.
            if (value == 1) {
                cmd = "reg add HKEY_LOCAL_MACHINE\\SYSTEM\\CurrentControlSet\\Control\\CardMan\\RFID /v CardSearch /t REG_BINARY /d 020103040506";
                if (reader.logger.isLoggable(Level.FINEST)) {
                    reader.logger.log(Level.FINEST, cmd);
                }
                p = Runtime.getRuntime().exec(cmd);
                p.waitFor();
                value = p.exitValue();
                reader.logger.log(Level.INFO, "Change registry exit value: {0}", value);

                if (value == 0) {
                    Preferences.userNodeForPackage(OmnikeyConfigThread.class).putInt("omnikeyProtocols", 1);
                } else {
                    Preferences.userNodeForPackage(OmnikeyConfigThread.class).putInt("omnikeyProtocols", -1);
                }
                // Logged after either outcome of the add, even when it failed and -1 was stored.
                reader.logger.log(Level.INFO, "OK Omnikey configuration changed !");

            } else {

                Preferences.userNodeForPackage(OmnikeyConfigThread.class).putInt("omnikeyProtocols", 2);
            }
        } catch (Exception e) {
            // The doubled quote is MessageFormat's escape for a single apostrophe.
            reader.logger.log(Level.SEVERE, "Unable to change Omnikey''s config: {0} - {1}", new Object[]{e.getClass().getName(), e.getMessage()});
            // Any failure, an interrupted wait included, stores -1, so loadSettings does not start
            // the thread again.
            Preferences.userNodeForPackage(OmnikeyConfigThread.class).putInt("omnikeyProtocols", -1);
        }

    }
}
