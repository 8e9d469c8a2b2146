/*
 * Drives the card reader applet through RecordingPage, which loads it as a page would and records
 * the calls the applet makes back to the page, while TestReaders supplies PC/SC readers that can
 * be plugged in, unplugged or made to fail. Each test opens a page and acts on the applet, its
 * CardReaderCore or its Swing components, then checks tooltips, log text, counts of recorded page
 * calls or saved preferences. The @AfterEach close shuts the page and clears what os was given, so
 * every test must assign page. Many checks go through waitFor, because the rescan and the reader
 * threads run apart from the test thread.
 */
package com.obrorix;

import static com.obrorix.RecordingPage.click;
import static com.obrorix.RecordingPage.dialog;
import static com.obrorix.RecordingPage.find;
import static com.obrorix.RecordingPage.os;
import static com.obrorix.RecordingPage.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obrorix.diagnostics.MessageBundle;

import java.awt.Color;
import java.awt.event.MouseEvent;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.VirtualCard;

/** Jobs 1, 2, 4 and 20 to 25: the applet in its page, its readers and its user interface. */
class AppletTest {

    /**
     * Reader names as TestReaders plugs them; readerStatusFollowsTheReaders shows the applet
     * counting PROX_N_ROLL as a known reader and ACS as an unknown one.
     */
    static final String PROX_N_ROLL = "SpringCard Prox'N'Roll 00 00";
    static final String ACS = "ACS ACR122U PICC Interface 00 00";
    /**
     * Assigned by every test; close() dereferences it, so a test that never sets it fails in its
     * teardown.
     */
    private RecordingPage page;

    @AfterEach
    void close() throws Exception {
        // Also runs after tests that already closed the page themselves, so RecordingPage.close is
        // called twice there and must accept that.
        page.close();
        os(null);
    }

    /**
     * Builds one release of the given button at (5, 5) on the status icon and dispatches it on the
     * event thread; it returns at once, so callers must wait for the menu or dialog it opens.
     */
    private void release(int button) throws Exception {
        MouseEvent e = new MouseEvent(page.applet.statusIcon, MouseEvent.MOUSE_RELEASED, 0, 0, 5, 5, 1, false, button);
        SwingUtilities.invokeLater(() -> page.applet.statusIcon.dispatchEvent(e));
    }

    @Test
    void startsInThePageAndStopsASecondCopy() throws Exception {
        page = new RecordingPage("badgageUrl=http://shop/badge", "debug=true", "runtimeMode=demo", "codeGroup=SHOP1", "tagID=TAG9").open();
        CardReaderApplet first = page.applet;
        assertNotNull(first.statusIcon.getIcon());
        assertEquals("Minimize", first.minimizeLabel.getText());
        // The log view shows here with debug=true, while logViewIsNewestFirstAndCutAtItsLimit
        // finds it hidden when no parameters are given.
        assertTrue(first.logScroll.isVisible());
        // 250 << 6 is 16000 characters, against a buffer that stays within 4000 when no parameters
        // are given.
        assertEquals(250 << 6, CardReaderApplet.maxLogLength);
        assertTrue(first.cardReader.checkThread.isAlive());
        String log = page.log();
        assertTrue(log.contains("Badgage URL: http://shop/badge"), log);
        assertTrue(log.contains("Code group: SHOP1"));
        assertTrue(log.contains("Tag ID: TAG9"));
        // a log record after start-up reaches the log view
        assertTrue(log.contains("INFO: No card readers..."), log);
        // The log view holds exactly the text that the page recorded as the log.
        assertEquals(log, first.logArea.getText());

        // Loading a second applet stops the first one: it loses its core, and the singleton core
        // is now the second applet's.
        CardReaderApplet second = page.load();
        assertNull(first.cardReader);
        assertSame(CardReaderCore.getInstance(), second.cardReader);
    }

    @Test
    void readerStatusFollowsTheReaders() throws Exception {
        page = new RecordingPage().open();
        CardReaderCore core = page.applet.cardReader;
        assertEquals("Aucun lecteur connu n'est connecté.", page.applet.statusIcon.getToolTipText());
        // After start-up and one explicit refresh with no reader, the page was told noPcscReader()
        // exactly once in all.
        core.refresh();
        assertEquals(1, page.count("noPcscReader()"));

        // the 5 s rescan sees a reader plugged in
        TestReaders.plug(PROX_N_ROLL);
        // No refresh is called here, so only the applet's own periodic rescan can change the
        // tooltip.
        waitFor(() -> "Lecteurs connus".equals(page.applet.statusIcon.getToolTipText()), "reader not seen");
        assertEquals(1, page.count("activatePcscReader()"));

        TestReaders.unplugAll();
        core.refresh();
        TestReaders.plug(ACS);
        core.refresh();
        // The unknown reader plugged after unplugAll activates the readers a second time, and the
        // tooltip changes from known to unknown readers.
        assertEquals(2, page.count("activatePcscReader()"));
        assertEquals("Lecteurs inconnus.", page.applet.statusIcon.getToolTipText());

        // Makes the reader listing throw; the tooltip turns into the unknown error and the
        // exception text reaches the page through an error call.
        TestReaders.listFailure = new IllegalStateException("PC/SC gone");
        core.refresh();
        assertEquals("Erreur inconnue.", page.applet.statusIcon.getToolTipText());
        assertTrue(page.await("error[").contains("PC/SC gone"));
    }

    @Test
    void stopAndDestroyEndTheThreadsAndReleaseTheCore() throws Exception {
        // The page is built before the reader is plugged and opened after, so the reader is
        // already present at start-up.
        page = new RecordingPage();
        TestReaders.plug("ASK LoGO 00 00");
        page.open();
        CardReaderCore core = page.applet.cardReader;
        Thread watch = core.checkThread;
        // Reader threads are named T followed by the reader's short name, TASK here; the list is
        // taken before close so the same threads are checked afterwards.
        waitFor(() -> Thread.getAllStackTraces().keySet().stream().anyMatch(t -> "TASK".equals(t.getName())), "no reader thread");
        List<Thread> readers = Thread.getAllStackTraces().keySet().stream().filter(t -> "TASK".equals(t.getName())).toList();
        page.close();
        assertNull(page.applet.cardReader);
        assertNull(CardReaderCore.getInstance());
        // Polled, because close returns before the watch thread and the reader threads have
        // finished.
        waitFor(() -> !watch.isAlive() && readers.stream().noneMatch(Thread::isAlive), "threads still running");
    }

    @Test
    void stopWaitsForARescanThatIsAddingAReader() throws Exception {
        page = new RecordingPage();
        TestReaders.plug(PROX_N_ROLL);
        TestReaders.plug(ACS);
        page.open();
        // adding opens once the rescan logs the new reader; stopping opens at the first thread
        // stop, which lets the held rescan go on while stop() is still running.
        CountDownLatch adding = new CountDownLatch(1);
        CountDownLatch stopping = new CountDownLatch(1);
        // holds the rescan just before it adds the new reader, and stop() after its first reader
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                // Runs on the thread that logs, so awaiting or sleeping here stalls the rescan or
                // stop() itself.
                try {
                    if ("Reader: {0} ({1})".equals(record.getMessage()) && "ASK LoGO 00 00".equals(record.getParameters()[0])) {
                        adding.countDown();
                        // Holds the rescan thread at most 2 seconds, just before the new reader is
                        // added.
                        stopping.await(2, TimeUnit.SECONDS);
                    } else if ("Stop thread {0}".equals(record.getMessage()) && stopping.getCount() > 0) {
                        stopping.countDown();
                        // Keeps stop() busy after its first reader for 300 ms, long enough for the
                        // released rescan to try to add its reader.
                        Thread.sleep(300);
                    }
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        // Added to both loggers because the reader message and the stop message come from
        // different classes.
        Logger.getLogger(CardReaderCore.class.getName()).addHandler(handler);
        Logger.getLogger(CardReaderThread.class.getName()).addHandler(handler);
        try {
            TestReaders.plug("ASK LoGO 00 00");
            // The rescan runs on its own thread because the handler blocks it; calling it here
            // would block the test.
            new Thread(page.applet.cardReader::refresh).start();
            assertTrue(adding.await(10, TimeUnit.SECONDS));
            page.close();
            assertNull(CardReaderCore.getInstance());
            // A reader added by the rescan after stop() would leave a live thread named TASK, and
            // this check would time out.
            waitFor(() -> Thread.getAllStackTraces().keySet().stream()
                    .noneMatch(t -> t.isAlive() && t.getName().matches("T(PnR|ACS|ASK)")), "reader threads still running");
        } finally {
            // Loggers are shared by the whole JVM, so the blocking handler is removed even when an
            // assertion fails.
            Logger.getLogger(CardReaderCore.class.getName()).removeHandler(handler);
            Logger.getLogger(CardReaderThread.class.getName()).removeHandler(handler);
        }
    }

    @Test
    void rightClickListsTheReadersToggledOnWindowsOnly() throws Exception {
        page = new RecordingPage();
        TestReaders.plug(PROX_N_ROLL);
        TestReaders.plug(ACS);
        page.open();
        CardReaderCore core = page.applet.cardReader;
        core.ignoreReader(ACS);
        release(MouseEvent.BUTTON3);
        waitFor(() -> page.applet.readerMenu.isShowing(), "no reader menu");
        List<JCheckBoxMenuItem> items = find(page.applet.readerMenu, JCheckBoxMenuItem.class);
        // One item per plugged reader, checked unless ignored, and greyed out when no Windows
        // system is set.
        assertEquals(2, items.size());
        for (JCheckBoxMenuItem item : items) {
            assertEquals(!item.getText().equals(ACS), item.isSelected(), item.getText());
            assertFalse(item.isEnabled());
        }

        // With a Windows system set, the next right click builds items that can be toggled.
        os("Windows 10");
        release(MouseEvent.BUTTON3);
        waitFor(() -> {
            List<JCheckBoxMenuItem> now = find(page.applet.readerMenu, JCheckBoxMenuItem.class);
            return now.size() == 2 && now.stream().allMatch(JCheckBoxMenuItem::isEnabled);
        }, "menu not enabled");
        // invokeAndWait makes sure the item listeners have run before the ignore state is checked:
        // PROX_N_ROLL goes from used to ignored, ACS from ignored to used.
        SwingUtilities.invokeAndWait(() -> find(page.applet.readerMenu, JCheckBoxMenuItem.class).forEach(i -> i.setSelected(!i.isSelected())));
        assertTrue(core.isIgnored(PROX_N_ROLL));
        assertFalse(core.isIgnored(ACS));
    }

    @Test
    void leftClickOpensTheOptionsDialog() throws Exception {
        page = new RecordingPage();
        TestReaders.plug(PROX_N_ROLL);
        page.open();
        CardReaderCore core = page.applet.cardReader;
        String java = System.getProperty("java.version");
        // A Java version this old is shown in red in the dialog; the property is restored in
        // finally because it is shared by the whole JVM.
        System.setProperty("java.version", "1.6.0_20");
        try {
            release(MouseEvent.BUTTON1);
            // The left click opens a modal dialog, so it is looked up by its title instead of
            // waiting on the click.
            JDialog options = dialog("Loyalty Operator: Applet Java");
            assertTrue(options.isModal());
            JLabel javaValue = find(options, JLabel.class).stream().filter(l -> "1.6.0_20".equals(l.getText())).findFirst().get();
            assertEquals(Color.RED, javaValue.getForeground());
            assertFalse(find(options, JCheckBox.class).stream()
                    .filter(c -> c.getText().startsWith("Give focus")).findFirst().get().isEnabled());

            // Each click on the reader's name toggles its ignore state straight away, before OK is
            // pressed.
            click(options, PROX_N_ROLL);
            assertTrue(core.isIgnored(PROX_N_ROLL));
            click(options, PROX_N_ROLL);
            assertFalse(core.isIgnored(PROX_N_ROLL));
            click(options, "OK");
            assertFalse(options.isShowing());
        } finally {
            System.setProperty("java.version", java);
        }
    }

    @Test
    void ignoredReaderIsPausedAndStillIgnoredAtTheNextStart() throws Exception {
        page = new RecordingPage("badgageUrl=http://shop/badge");
        TestReaders.plug(PROX_N_ROLL);
        page.open();
        page.applet.cardReader.ignoreReader(PROX_N_ROLL);
        // With one ignored reader, the saved preference is that reader's name alone.
        String saved = Preferences.userNodeForPackage(CardReaderCore.class).get("ignoredReaders", null);
        assertEquals(PROX_N_ROLL, saved);
        page.close();

        page = new RecordingPage("badgageUrl=http://shop/badge");
        TestReaders.Terminal terminal = TestReaders.plug(PROX_N_ROLL);
        // Written again before the second start so that start reads the value saved by the first
        // run.
        Preferences.userNodeForPackage(CardReaderCore.class).put("ignoredReaders", saved);
        page.open();
        assertTrue(page.applet.cardReader.isIgnored(PROX_N_ROLL));
        terminal.card = new VirtualCard(Path.of("stubs/cards/picopass.card"));
        // A card on an ignored reader gives no reader state call to the page within 500 ms.
        Thread.sleep(500);
        assertEquals(0, page.count("cardReaderState"));

        // The card is taken off before the reader is used again, then awaitReader waits for the
        // PnR thread, so that a fresh card put on afterwards is read.
        terminal.card = null;
        page.applet.cardReader.unignoreReader(PROX_N_ROLL);
        page.awaitReader("PnR");
        terminal.card = new VirtualCard(Path.of("stubs/cards/picopass.card"));
        assertTrue(page.await("badgage").contains("123456789012"));
    }

    @Test
    void sendLogsAfterConfirmation() throws Exception {
        page = new RecordingPage().open();
        page.applet.appendLog("line one");
        // Built directly with an empty list, without going through the status icon.
        OptionsPanel panel = new OptionsPanel(page.applet.cardReader, List.of());
        // Clicked later on the event thread because the confirmation dialog is modal and would
        // block the test thread.
        SwingUtilities.invokeLater(() -> find(panel, JButton.class).stream()
                .filter(b -> "Send logs...".equals(b.getText())).findFirst().get().doClick());
        click(dialog(MessageBundle.getMessage("config.dialog.confirmMsg")), "OK");
        // The report reaches the page as an error call, each log line ending with <br/> and a
        // newline.
        String report = page.await("error[");
        assertTrue(report.contains("Détails du log:<br/>\n<br/>\n"), report);
        assertTrue(report.contains("line one<br/>\n"), report);
        click(dialog("Data sent!"), "OK");
    }

    @Test
    void logViewIsNewestFirstAndCutAtItsLimit() throws Exception {
        page = new RecordingPage().open();
        CardReaderApplet applet = page.applet;
        assertFalse(applet.logScroll.isVisible());
        applet.appendLog("older");
        applet.appendLog("newer");
        // Newest line first, each prefixed with a bracketed time made of digits, colons and dots.
        assertTrue(applet.logBuffer.toString().matches("(?s)\\[[0-9:.]+\\] newer\n\\[[0-9:.]+\\] older\n.*"));
        // A line longer than the 4000-character limit is not kept at all.
        applet.appendLog("x".repeat(4001));
        assertFalse(applet.logBuffer.toString().contains("xxx"));
        // A hundred lines of about 90 characters each with their time prefixes, far more than
        // 4000, so the oldest lines are dropped and the buffer still starts at a line's opening
        // bracket.
        for (int i = 0; i < 100; i++) {
            applet.appendLog("line " + i + " ".repeat(80));
        }
        assertTrue(applet.logBuffer.length() <= 4000);
        assertTrue(applet.logBuffer.toString().startsWith("[") && applet.logBuffer.toString().contains("] line 99 "));
        assertFalse(applet.logBuffer.toString().contains("older"));
    }

    @Test
    void localeParameterPicksTheLanguage() throws Exception {
        Locale locale = Locale.getDefault();
        try {
            page = new RecordingPage("locale=fr_FR").open();
            // The locale parameter changes the JVM default locale, which is why finally puts it
            // back.
            assertEquals("fr", Locale.getDefault().getLanguage());
            assertEquals("Card readers:", MessageBundle.getMessage("config.info.readers"));
        } finally {
            Locale.setDefault(locale);
            // The bundle is cleared so later tests load their messages again for the restored
            // locale.
            MessageBundle.clearBundle();
        }
    }
}
