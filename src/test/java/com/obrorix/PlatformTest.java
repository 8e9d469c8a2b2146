/*
 * Checks the behaviour that depends on the operating system by forcing the OS name that CardUtils
 * reports, through reflection. The tests cover three cases: the browser popup program run on each
 * card read and on minimizing, the PC/SC reset after reader listings fail on Windows, and the
 * choice of the Mac PC/SC library by OS version. Each test changes shared static state: CardUtils
 * fields, the BrowserPopup executable path, system properties, a logger handler or the TestReaders
 * listing failure. It puts that state back in a finally block or in the after-each hook, so the
 * next test starts from the real machine.
 */
package com.obrorix;

import static com.obrorix.RecordingPage.click;
import static com.obrorix.RecordingPage.os;
import static com.obrorix.RecordingPage.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obrorix.diagnostics.BrowserPopup;
import com.obrorix.diagnostics.CardUtils;
import com.obrorix.reader.ReaderFactory;

import java.awt.event.MouseEvent;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.smartcardio.CardException;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.VirtualCard;

/** Jobs 26, 29 and 30: the Windows and Mac only parts, up to where the system acts. */
class PlatformTest {

    /**
     * Runs after every test, even a failed one, so a forced Windows name or a plugged terminal
     * never carries over into the next test.
     */
    @AfterEach
    void restore() throws Exception {
        os(null);
        TestReaders.unplugAll();
    }

    /**
     * Writes a private static field of CardUtils by reflection; the null target works only because
     * the field is static. Here it clears the cached OS version so that the next call parses
     * os.version again.
     */
    private static void set(String field, Object value) throws Exception {
        Field f = CardUtils.class.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    @Test
    void browserPopupRunsOnEachCardAndMinimizesAndItsOptionIsSaved() throws Exception {
        // Each run of the popup program appends its arguments here as one line.
        Path calls = Files.createTempFile("popup", ".log");
        // The script is created executable by its owner so it can be run in place of the popup
        // program; this needs a POSIX file system.
        Path exe = Files.createTempFile("BrowserPopup", ".exe", PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rwx------")));
        // it writes more to its output than a pipe holds
        Files.writeString(exe, "#!/bin/sh\nhead -c 100000 /dev/zero\necho \"$@\" >> " + calls + "\n");
        // Points the BrowserPopup singleton at the script; the finally block sets the path back to
        // null.
        Field exePath = BrowserPopup.class.getDeclaredField("exePath");
        exePath.setAccessible(true);
        exePath.set(BrowserPopup.getInstance(), exe.toString());

        RecordingPage page = new RecordingPage("badgageUrl=http://shop/badge", "windowName=ShopWindow");
        // Set after the page is constructed, because the RecordingPage constructor clears these
        // preferences and would erase it.
        Preferences.userNodeForPackage(CardReaderCore.class).putBoolean("browserPopup", true);
        TestReaders.Terminal terminal = TestReaders.plug("SpringCard Prox'N'Roll 00 00");
        page.open();
        try {
            // Waits until the reader thread is waiting for a card, so that the card set next is
            // seen as a new insertion.
            page.awaitReader("PnR");
            terminal.card = new VirtualCard(Path.of("stubs/cards/picopass.card"));
            page.await("badgage");
            // One card read gives exactly one run: the quoted window name from the page
            // parameters, then FALSE.
            assertEquals(List.of("\"ShopWindow\" FALSE"), Files.readAllLines(calls));

            // A left-button release at (5, 5) with a click count of 1, built by hand so that it
            // reaches the label's mouse listeners.
            MouseEvent e = new MouseEvent(page.applet.minimizeLabel, MouseEvent.MOUSE_RELEASED, 0, 0, 5, 5, 1, false, MouseEvent.BUTTON1);
            // invokeAndWait returns only after the event thread has delivered the event to the
            // label.
            SwingUtilities.invokeAndWait(() -> page.applet.minimizeLabel.dispatchEvent(e));
            assertEquals(List.of("\"ShopWindow\" FALSE", "minimize"), Files.readAllLines(calls));

            os("Windows 10");
            OptionsPanel options = new OptionsPanel(page.applet.cardReader, List.of());
            // The option starts checked, so clicking it clears it; the preference then reads false
            // and the page receives browserMinimize with false.
            click(options, "Give focus to the browser when a card is read");
            // The default of true means only a saved false passes this check.
            assertFalse(Preferences.userNodeForPackage(CardReaderCore.class).getBoolean("browserPopup", true));
            assertEquals("browserMinimize[false]", page.await("browserMinimize"));
        } finally {
            exePath.set(BrowserPopup.getInstance(), null);
            page.close();
        }
    }

    /**
     * Off Windows no reset is logged. Two failing listings on Windows 10 log one reset, a
     * successful listing ends that run of failures, and the next failure on Windows 8.1 logs a
     * second reset.
     */
    @Test
    void pcscContextResetOnceAfterListingFailuresOnWindows8To11() throws Exception {
        List<String> resets = new ArrayList<>();
        // Collects only the reset messages, the successful and the failed kind alike, from the
        // ReaderFactory logger.
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                // the JDK's PC/SC classes are open to the reset (--add-opens), so it never fails
                if (record.getMessage().startsWith("Spe Windows 8/10 reset")
                        || record.getMessage().startsWith("Unable to reset")) {
                    resets.add(record.getMessage());
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        // Removed again in the finally block so later tests don't feed this list.
        Logger.getLogger(ReaderFactory.class.getName()).addHandler(handler);
        try {
            // From here on, every listing through the TestReaders factory throws this exception.
            TestReaders.listFailure = new CardException("SCARD_E_NO_SERVICE");
            ReaderFactory.listReaders();
            assertEquals(0, resets.size());
            os("Windows 10");
            ReaderFactory.listReaders();
            // The second failing listing in a row adds no reset.
            ReaderFactory.listReaders();
            assertEquals(1, resets.size(), resets.toString());
            // A listing that succeeds ends the run of failures.
            TestReaders.listFailure = null;
            ReaderFactory.listReaders();
            TestReaders.listFailure = new CardException("SCARD_E_NO_SERVICE");
            os("Windows 8.1");
            ReaderFactory.listReaders();
            assertEquals(2, resets.size());
        } finally {
            Logger.getLogger(ReaderFactory.class.getName()).removeHandler(handler);
        }
    }

    @Test
    void macOs10Point16AndLaterLoadThePcscFramework() throws Exception {
        String version = System.getProperty("os.version");
        try {
            os("Mac OS X");
            for (String v : new String[] {"10.15.7", "10.16", "11.2.3"}) {
                // Cleared on each pass so that a value set for an earlier version can't satisfy
                // the check.
                System.clearProperty("sun.security.smartcardio.library");
                System.setProperty("os.version", v);
                set("osVersion", null);
                set("osMajorVersion", 0);
                set("osMinorVersion", 0);
                assertEquals(!v.equals("10.15.7"), CardUtils.configureMacPcsc(), v);
                assertEquals(v.equals("10.15.7") ? null : "/System/Library/Frameworks/PCSC.framework/Versions/Current/PCSC",
                        System.getProperty("sun.security.smartcardio.library"));
            }
        } finally {
            // Restores the real property and version, clears the cache, then calls getOsVersion so
            // the cached fields match the machine again.
            System.clearProperty("sun.security.smartcardio.library");
            System.setProperty("os.version", version);
            set("osVersion", null);
            set("osMajorVersion", 0);
            CardUtils.getOsVersion();
        }
    }
}
