package com.obrorix;

import com.obrorix.reader.ReaderFactory;
import com.obrorix.reader2.CardReader;
import com.obrorix.diagnostics.BrowserPopup;
import com.obrorix.diagnostics.CardUtils;
import com.obrorix.diagnostics.JsBridge;
import com.obrorix.diagnostics.LoggerFactory;
import com.obrorix.diagnostics.MessageBundle;
import com.obrorix.diagnostics.RequestParams;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.swing.JApplet;

import netscape.javascript.JSObject;

/**
 * Card reader class.
 * 
 */
public class CardReaderCore {

    /**
     * Parameters are loaded first because the debug flag, locale and runtime mode used below come
     * from them. The first reader scan runs on this thread before the watch thread takes over
     * polling.
     */
    static final Logger log = LoggerFactory.getLogger(CardReaderCore.class.getName());
    /** Card reader launcher version. */
    public static final String version = CardReaderCore.class.getPackage().getImplementationVersion();
    /** Reader threads are identified by their reader names. */
    private final Map readers = new HashMap();
    /** Ignored readers. */
    private List ignoredReaders = new ArrayList();
    /**
     * Non-null while reader polling should go on; ReaderWatchThread exits once it reads null here.
     */
    Thread checkThread = null;
    // parameters from host page
    protected String badgageUrl;
    protected String badgageMethod;
    private String runtimeMode;
    private String codeGroup;
    private String codeGroupSuper;
    private String tagId;
    private String locale;
    // configuration variables
    protected boolean debug = false;
    /**
     * On by default only under Windows; start() lets the stored "browserPopup" preference override
     * it.
     */
    protected boolean browserPopup = CardUtils.isWindows();
    protected String windowName = null;
    // other internal variables
    private boolean pcscLoaded = false;
    protected boolean enabled = true;
    private boolean checkSid = false;
    /**
     * Set when a reader is dropped or paused, so the next scan that finds no reader reports it
     * once. Cleared after that report.
     */
    private boolean warnNoReader = true;
    /** Single card reader instance. */
    private static CardReaderCore instance = null;
    /** Application hosting card reader. */
    private CardReaderHost host;

    /**
     * Prepare instance of applet card reader. This should be called by an
     * applet, to configure the link between API and applet, then obtained by
     * {@link getInstance getInstance()}.
     *
     * @param host application hosting the card reader.
     * @return your new, well configured card reader instance. Enjoy !
     */
    public static CardReaderCore createInstance(CardReaderHost host) {

        // Only one core per page: any previous instance is stopped before the new one replaces it.
        // stop() takes the same class lock, which is reentrant, and clears the static field, which
        // is then set again below.
        synchronized (CardReaderCore.class) {

            // there should be only one card reader on the page
            if (CardReaderCore.instance != null) {
                CardReaderCore.instance.stop();
            }

            CardReaderCore.instance = new CardReaderCore();
            CardReaderCore.instance.host = host;
        }

        return CardReaderCore.instance;

    }

    /**
     * Useful static method to obtain once and for all the instance of card
     * reader for the page. You obviously need to create the reader before with
     * {@link createInstance() createInstance()}
     *
     * @return the applet instance of CardReader
     */
    public static CardReaderCore getInstance() {
        // Null until createInstance() runs, and again after stop().
        synchronized (CardReaderCore.class) {
            return CardReaderCore.instance;
        }
    }

    /**
     * Launch card reader process.
     *
     */
    public final void start() {

        CardReaderCore.log.log(Level.INFO, "Card reader started. Version {0}", CardReaderCore.version);

        if (CardUtils.configureMacPcsc()) {
            CardReaderCore.log.info("Mac OS " + CardUtils.getOsVersion() + " detected, loading PCSC library");
        }

        // load info from host page
        this.loadParameters();

        // browser popup
        this.browserPopup = Preferences.userNodeForPackage(this.getClass()).getBoolean("browserPopup", this.browserPopup);

        // ignored readers
        String tmp;
        // Stored as the ", "-joined list written by saveIgnoredReaders(); an absent or empty value
        // keeps the empty list. On a parse failure the stored value is removed.
        if ((tmp = Preferences.userNodeForPackage(this.getClass()).get("ignoredReaders", null)) != null && !"".equals(tmp)) {
            try {
                // Copied into an ArrayList because Arrays.asList is fixed-size and ignoreReader()
                // adds to the list.
                this.ignoredReaders = new ArrayList(Arrays.asList(tmp.split(", ")));
            } catch (Exception ex) {
                CardReaderCore.log.log(Level.SEVERE, "Unable to load ignored readers", ex);
                Preferences.userNodeForPackage(this.getClass()).remove("ignoredReaders");
            }
        }

        // init logger
        if (this.debug) {
            LoggerFactory.setLogLevel(Level.FINE);
        }

        AppLogHandler.register(this);

        this.appendLog("Example CardReader");
        this.appendLog("Version: " + CardReaderCore.version);
        this.appendLog("Java: " + CardUtils.getJavaVersion());
        this.appendLog("OS: " + CardUtils.getOsName() + " (v" + CardUtils.getOsVersion() + ")");
        this.appendLog("Badgage URL: " + (this.badgageUrl == null ? "No badgage" : this.badgageUrl));
        this.appendLog("Badgage method: " + (this.badgageMethod == null ? "No specific badgage method" : this.badgageMethod));
        this.appendLog("Runtime mode: " + (this.runtimeMode == null ? "No runtime mode specified" : this.runtimeMode));
        this.appendLog("Locale: " + (this.locale == null ? "No locale specified" : this.locale));
        this.appendLog("Reader sid: " + CardUtils.getHostId((CardReader) null));
        this.appendLog("Code group: " + this.codeGroup);
        this.appendLog("Tag ID: " + this.tagId);
        this.appendLog("Log level: " + CardReaderCore.log.getLevel().getName());

        // set language
        if (this.locale != null && this.locale.length() >= 2) {
            // Only the language part is used, e.g. "fr_FR" becomes "fr". The bundle cache is
            // cleared so messages reload in that language.
            Locale.setDefault(new Locale(this.locale.substring(0, 2)));
            MessageBundle.clearBundle();
        }

        // prepare browser popup
        if (this.browserPopup) {
            // pcscLoaded takes the result of prepare(). It stays false when the popup is off, so
            // then no minimize event is sent below.
            this.pcscLoaded = BrowserPopup.getInstance().prepare();
        }

        // send navigation events through js bridge
        if (this.pcscLoaded) {
            new JsBridge(this.getWindow()).minimizeBrowser(this.browserPopup);
        }

        // identify first readers
        this.updateReaders();

        // start reader get thread
        this.checkThread = new ReaderWatchThread(this, "TCheck");
        // Calls updateReaders() every 5 s until checkThread is set to null.
        this.checkThread.start();

        // larger log buffer
        if (this.runtimeMode != null) {
            if (this.debug || this.runtimeMode.contains("debug") || this.runtimeMode.contains("demo")) {
                // Quadruples the applet log limit in debug or demo runs, 4000 to 16000
                // characters, once however many times the core starts.
                CardReaderApplet.maxLogLength = CardReaderApplet.DEFAULT_LOG_LENGTH << 2;
            }
        }

    }

    /**
     * Load parameters given on page.
     *
     */
    public final void loadParameters() {
        // Missing parameters are null, and start() logs null as "not given". Debug is on when the
        // "debug" parameter is exactly "true" or runtimeMode contains "debug".
        this.badgageUrl = this.host.getParameter("badgageUrl");
        this.badgageMethod = this.host.getParameter("badgageMethod");
        this.runtimeMode = this.host.getParameter("runtimeMode");
        this.codeGroup = RequestParams.getCodeGroup(this.host);
        this.codeGroupSuper = this.host.getParameter("codeGroupSuper");
        this.tagId = RequestParams.getTagId(this.host);
        this.locale = this.host.getParameter("locale");
        this.checkSid = RequestParams.isShortUids(this.host);

        // debug
        this.debug = "true".equals(this.host.getParameter("debug"))
                || this.runtimeMode != null && this.runtimeMode.contains("debug");
        // window title for save dialog
        this.windowName = this.host.getParameter("windowName");
    }

    /**
     * Stop all read threads.
     *
     */
    public final void stop() {
        CardReaderCore.log.info("CardReader stopping...");

        // stop all threads
        synchronized (CardReaderCore.class) {
            // Clearing checkThread is what ends ReaderWatchThread, which notices after its current
            // 5 s sleep.
            if (this.checkThread != null && this.checkThread.isAlive()) {
                this.checkThread = null;
            }

            // Each live reader thread is shut down; a failure is logged and the loop goes on with
            // the rest. The lock on readers waits for a scan that is adding or removing threads.
            synchronized (this.readers) {
                for (Iterator it = this.readers.values().iterator(); it.hasNext();) {
                    CardReaderThread t;
                    if ((t = (CardReaderThread) it.next()) != null && t.isAlive()) {
                        try {
                            t.shutdown();
                        } catch (Exception ex) {
                            CardReaderCore.log.warning(ex.getMessage());
                        }
                    }
                }
            }

            // Clears the page-wide instance, so getInstance() returns null afterwards.
            CardReaderCore.instance = null;

        }

        CardReaderCore.log.info("Card reader stopped");
    }

    /**
     * Application is in browser.
     *
     * @return true if applet is in browser.
     */
    public final boolean isApplet() {
        // False for any host that is not a Swing applet.
        return this.host instanceof JApplet;
    }

    /**
     * Report log report box.
     *
     */
    public final void reportLog() {
        this.host.showLogDetails();
    }

    /**
     * Get host windows from javascript API object.
     *
     * @return javascript API {@link netscape.javascript.JSObject} for current
     * window.
     */
    public final JSObject getWindow() {
        return this.host.getWindow();
    }

    // *****************************   CARD READER *****************************
    /**
     * Refresh listening to readers.
     *
     */
    public final void refresh() {
        this.updateReaders();
    }

    /**
     * Get the container of the card reader.
     *
     * @return container of card reader.
     */
    public final CardReaderHost getHost() {
        return this.host;
    }

    /**
     * Fetch card reader list again.
     *
     */
    final void updateReaders() {
        // Runs from the watch thread and from UI actions; the lock on readers keeps scans from
        // overlapping. The first pass prunes or pauses known reader threads, the second starts
        // threads for newly listed readers, then status is reported. knownReaders ends true when
        // any active reader is in exclusive mode, which picks status 0 rather than 2.
        boolean knownReaders = false;
        try {
            // make sure only one thread is searching readers
            synchronized (this.readers) {

                // List alive readers and pause readers
                int activeReaders = 0;
                int pausedReaders = 0;

                for (Iterator<CardReaderThread> iterator = this.readers.values().iterator(); iterator.hasNext();) {

                    CardReaderThread t = iterator.next();
                    CardReader r = t.getReader();

                    // remove old readers
                    if (!t.isAlive() || r == null) {
                        // Dead thread or lost reader: forget it and allow the no-reader warning
                        // again.
                        iterator.remove();
                        this.warnNoReader = true;
                        continue;
                    }

                    // remove unbound readers
                    if (ReaderFactory.getReader(r.getTerminalName()) == null) {
                        // The factory no longer knows this terminal name, so its thread is stopped
                        // as well as removed.
                        t.shutdown();
                        iterator.remove();
                        this.warnNoReader = true;
                        continue;
                    }

                    // pause ignored readers
                    if (this.ignoredReaders.contains(r.getTerminalName())) {
                        // A paused ignored reader counts as neither active nor paused.
                        if (!t.isPaused()) {
                            t.pauseReader();
                            this.warnNoReader = true;
                        }
                        continue;
                    }

                    // wake paused reader
                    if (t.isPaused()) {
                        t.resumeReader();
                        knownReaders |= t.getReader().isExclusiveMode();
                        activeReaders++;
                        // Counted in both totals, so activeReaders == pausedReaders below means
                        // every active reader was just woken.
                        pausedReaders++;
                        continue;
                    }

                    // reader has already been started
                    if (t.getReader().isExclusiveMode()) {
                        knownReaders = true;
                    }
                    activeReaders++;

                }

                // search other readers
                List readers = ReaderFactory.listReaders(this.readers.keySet());
                // && binds tighter than ||: go on when known readers exist with at least one
                // active, or when new readers were found.
                if (!this.readers.keySet().isEmpty() && activeReaders != 0 || !readers.isEmpty()) {

                    if (!readers.isEmpty()) {
                        // new readers added
                        CardReaderCore.log.log(Level.INFO, "Number of readers found: {0}", readers.size()
                                + this.readers.size());
                        if (activeReaders == 0) {
                            // No reader was active before these, so the page is asked to activate.
                            new JsBridge(this.getWindow()).activateReader();
                        }
                    }

                    // wake browser if inactive
                    if (activeReaders > 0 && activeReaders == pausedReaders) {
                        new JsBridge(this.getWindow()).activateReader();
                    }

                    // start a thread for each reader
                    for (Iterator it = readers.iterator(); it.hasNext();) {
                        CardReader r = (CardReader) it.next();

                        CardReaderCore.log.log(Level.INFO, "Reader: {0} ({1})", new Object[] { r.getTerminalName(),
                            CardUtils.getHostId(r) });
                        // Keyed by terminal name; an existing entry with the same name is
                        // replaced.
                        CardReaderThread t = new CardReaderThread(this, r);

                        // add running threads
                        this.readers.put(r.getTerminalName(), t);

                        if (this.ignoredReaders.contains(r.getTerminalName())) {
                            // An ignored reader still gets a thread, started paused, so unignoring
                            // it later only needs resumeReader().
                            t.pauseReader();
                        } else {
                            knownReaders |= r.isExclusiveMode();
                            activeReaders++;
                        }
                        // start reader listening thread
                        t.start();
                    }

                    // report reader status: 0 for known readers, 2 for unknown readers
                    if (activeReaders != 0) {
                        // No status change when nothing is active, e.g. when every reader is
                        // ignored.
                        if (knownReaders) {
                            this.host.setStatus(0, "Lecteurs connus");
                        } else {
                            this.host.setStatus(2, "Lecteurs inconnus.");
                        }
                    }

                } else if (this.warnNoReader) {

                    // no card reader connected
                    this.host.setStatus(1, "Aucun lecteur connu n'est connecté.");
                    CardReaderCore.log.info("No card readers...");
                    new JsBridge(this.getWindow()).reportNoReader();

                    // Reported once; later empty scans only log at FINER until warnNoReader is set
                    // again.
                    this.warnNoReader = false;

                } else {
                    CardReaderCore.log.finer("Still no card readers...");
                }

            } // end of synch on readers
        } catch (Exception ex) {
            // Any failure in the scan sets status -1 and is passed to the page. The exception
            // stops here, so the watch thread keeps polling.
            CardReaderCore.log.log(Level.SEVERE, "", ex);
            this.host.setStatus(-1, "Erreur inconnue.");
            this.appendLog("Exception: " + ex.getClass().getName() + " - " + ex.getMessage());
            new JsBridge(this.getWindow()).reportError(ex);
        }
    }

    /**
     * Append a message to log. This will be reported to user by error report
     * box or clickable status.
     *
     * @param message the message to append
     */
    protected final void appendLog(String message) {
        this.host.appendLog(message);
    }

    /**
     * Enables or disables the browser popup.
     *
     * @param browser indicate if should use browser or not
     */
    protected final void setBrowserPopup(boolean browser) {

        // show appropriate message
        CardReaderCore.log.log(Level.INFO, "browserPopup: {0}", browser);
        // The choice is stored in preferences, so the next start() picks it up.
        this.browserPopup = browser;

        // prepare browser popup
        if (browser) {
            BrowserPopup.getInstance().prepare();
        }

        // save config
        Preferences.userNodeForPackage(this.getClass()).putBoolean("browserPopup", browser);

        // update navigation events
        new JsBridge(this.getWindow()).minimizeBrowser(browser);

        // pass info to applet
        this.host.setBrowserPopup(browser);

    }

    /**
     * Tell whether a popup browser should be created when a new reader is
     * detected.
     *
     * @return true if browser popup must be created.
     */
    public final boolean isBrowserPopup() {
        return this.browserPopup;
    }

    /**
     * Get names of connected readers.
     *
     * @return a list of reader names
     */
    public final List getReaderNames() {
        // Returns a copy of the current names. On an exception, the names gathered so far are
        // returned.
        List ret = new ArrayList();
        try {
            for (Iterator it = this.readers.keySet().iterator(); it.hasNext();) {
                String r = (String) it.next();
                ret.add(r);
            }
        } catch (Exception ex) {
            CardReaderCore.log.log(Level.SEVERE, "", ex);
        }
        return ret;
    }

    /**
     * Save list of ignored readers.
     *
     */
    private void saveIgnoredReaders() {
        // List.toString() joins entries with ", " inside brackets; stripping the brackets gives
        // the form start() splits on. Names containing ", ", "[" or "]" do not survive the round
        // trip.
        String tmp = this.ignoredReaders.toString().replaceAll("[\\[\\]]", "");
        Preferences.userNodeForPackage(this.getClass()).put("ignoredReaders", tmp);
    }

    /**
     * Check if reader is in ignored list.
     *
     * @param name terminal name of reader
     * @return true if reader is ignored
     */
    public final boolean isIgnored(String name) {
        return this.ignoredReaders.contains(name);
    }

    /**
     * Add pointing device to ignore list.
     *
     * @param name terminal name of device to ignore
     */
    public final void ignoreReader(String name) {
        // Duplicates are not added. The scan runs before saving, so the reader is paused at once.
        if (!this.ignoredReaders.contains(name)) {
            this.ignoredReaders.add(name);
            this.updateReaders();
            this.saveIgnoredReaders();
        }
    }

    /**
     * Remove pointing device from ignore list.
     *
     * @param name terminal name of device to ignore
     */
    public final void unignoreReader(String name) {
        // The rescan resumes the paused thread kept for this reader.
        if (this.ignoredReaders.contains(name)) {
            this.ignoredReaders.remove(name);
            this.updateReaders();
            this.saveIgnoredReaders();
        }
    }
}
