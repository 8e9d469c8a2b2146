package com.obrorix;

import com.obrorix.diagnostics.LoggerFactory;

import java.applet.Applet;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ImageIcon;
import javax.swing.JApplet;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import netscape.javascript.JSObject;

/**
 * Card reader applet launcher class.
 *
 */
public class CardReaderApplet extends JApplet implements CardReaderHost {

    static final Logger log = LoggerFactory.getLogger(CardReaderApplet.class.getName());
    /** 250 << 4 = 4000 characters. */
    static final int DEFAULT_LOG_LENGTH = 250 << 4;
    /**
     * DEFAULT_LOG_LENGTH; CardReaderCore.start() quadruples it in debug or demo mode. A single
     * message longer than this is dropped.
     */
    protected static int maxLogLength = DEFAULT_LOG_LENGTH;
    /** Current content of log appender window. */
    StringBuilder logBuffer = new StringBuilder();
    /**
     * Starts at 1 (no reader), matching the readerKO icon set in InitTask, so a first status of 1
     * does not reload the icon.
     */
    private int status = 1;
    /** Time format in logs. */
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("[HH:mm:ss.SSS] ");
    /** Internal card reader. */
    CardReaderCore cardReader = null;
    private JSObject window = null;
    /** Instance de applet lanceur de CardReader. */
    public static CardReaderApplet instance = null;

    // <editor-fold defaultstate="collapsed" desc="Composants graphiques">
    transient JLabel statusIcon;
    JPopupMenu readerMenu;
    transient JScrollPane logScroll;
    transient JTextArea logArea;
    transient JLabel minimizeLabel;

    // </editor-fold>
    /**
     * Default technical constructor.
     *
     */
    public CardReaderApplet() {
        // checkOtherApplets() recognises other copies by this exact name.
        this.setName("Obrorix CardReader");

        CardReaderApplet.log.entering("CardReaderApplet", "CardReaderApplet()");
    }

    @Override
    public void start() {
        super.start();
        CardReaderApplet.log.log(Level.INFO, "Starting applet: {0}", this.hashCode());

        // check if applet is running
        this.checkOtherApplets();

        // prepare card reader
        CardReaderApplet.instance = this;
        if (this.cardReader != null) {
            CardReaderApplet.log.log(Level.WARNING, "Already a CardReader running !!");
        }
        // createInstance() stops any core still registered, so only one runs per page.
        this.cardReader = CardReaderCore.createInstance(this);

        // start card reader thread
        this.cardReader.start();
        // logScroll is built by InitTask, and init() runs before start(), so it exists here. The
        // log view is shown only in debug.
        this.logScroll.setVisible(this.cardReader.debug);

    }

    /**
     * Check if other cards readers are running.
     *
     */
    private boolean checkOtherApplets() {
        // Stops the first other active applet with the same name and ends the search there. Any
        // failure is only logged.
        boolean ret = false;
        try {
            Enumeration applets = this.getAppletContext().getApplets();
            Applet applet;

            // get applets
            while (applets.hasMoreElements() && !ret) {
                // check if applet alive
                if ((applet = (Applet) applets.nextElement()) != null && this.hashCode() != applet.hashCode()) {
                    CardReaderApplet.log.log(Level.INFO, "Applet found: {0}", applet.hashCode());
                }
                ret = "Obrorix CardReader".equals(applet.getName()) && !this.equals(applet) && applet.isActive();
                // stop applet if active
                if (ret) {
                    applet.stop();
                    CardReaderApplet.log.log(Level.INFO, "Applet asked to stop");
                }
            }
        } catch (Exception ex) {
            CardReaderApplet.log.log(Level.INFO, "", ex);
        }
        return ret;
    }

    @Override
    public void stop() {
        super.stop();
        // stop() and destroy() both release the core; the null check keeps it from being stopped
        // twice.
        if (this.cardReader != null) {
            this.cardReader.stop();
            this.cardReader = null;
        }
        // Cleared so a restarted applet fetches the window again.
        this.window = null;
        CardReaderApplet.log.log(Level.INFO, "Applet stopped: {0}", this.hashCode());
    }

    @Override
    public void destroy() {
        super.destroy();
        if (this.cardReader != null) {
            this.cardReader.stop();
            this.cardReader = null;
        }
        CardReaderApplet.log.info("Applet destroyed");
    }

    @Override
    public void init() {
        try {
            // invokeAndWait builds the GUI on the event thread and blocks until it is done.
            CardReaderApplet.log.log(Level.INFO, "Init applet");
            // Execute a job on the event-dispatching thread; creating this applet's GUI.
            EventQueue.invokeAndWait(new InitTask(this));
        } catch (Exception ex) {
            CardReaderApplet.log.log(Level.SEVERE, null, ex);
        }
    }

    @Override
    public String getAppletInfo() {
        return "Card reader applet from Example Corp. All rights reserved.";
    }

    @Override
    public final void appendLog(String message) {

        // Null, empty and over-limit messages are ignored.
        if (message == null || message.length() <= 0 || message.length() > CardReaderApplet.maxLogLength) {
            return;
        }

        // keep only the most recent part of the log
        try {
            // Newest entry first: timestamp, message and newline go in at the front. Past the
            // limit, everything after the last newline at or before maxLogLength is cut, which
            // drops the oldest entries; with no newline there, the text is cut at the limit.
            this.logBuffer.insert(0, "\n");
            this.logBuffer.insert(0, message);
            this.logBuffer.insert(0, this.timeFormat.format(Calendar.getInstance().getTime()));
            if (this.logBuffer.length() > CardReaderApplet.maxLogLength) {
                int cut = this.logBuffer.lastIndexOf("\n", CardReaderApplet.maxLogLength);
                this.logBuffer.delete(cut < 0 ? CardReaderApplet.maxLogLength : cut,
                        this.logBuffer.length());
            }
        } catch (Exception ex) {
            // keep running !!
            this.logBuffer = new StringBuilder();
            // On failure the buffer restarts holding only the error message.
            this.logBuffer.append(ex.getMessage());
        }

        try {
            // publish log.
            synchronized (this) {
                this.logArea.setText(this.logBuffer.toString());
                this.logArea.repaint();
            }
        } catch (Exception ex) {
        }
    }

    @Override
    public final void setStatus(int stat, String text) {
        try {
            // The icon reloads only when the status changes; the tooltip text is updated every
            // time.
            if (stat != this.status) {

                ImageIcon ico;
                switch (stat) {
                    case 0:
                        ico = new ImageIcon(this.getClass().getResource("/img/readerOK.png"));
                        this.statusIcon.setIcon(ico);
                        break;

                    case 1:
                        ico = new ImageIcon(this.getClass().getResource("/img/readerKO.png"));
                        this.statusIcon.setIcon(ico);
                        break;

                    case 2:
                        ico = new ImageIcon(this.getClass().getResource("/img/readerUknwn.png"));
                        this.statusIcon.setIcon(ico);
                        break;

                    // unexpected error
                    default:
                        // Any other code, such as -1, shows the error icon.
                        ico = new ImageIcon(this.getClass().getResource("/img/error.png"));
                        this.statusIcon.setIcon(ico);
                }

                this.status = stat;

            }
            this.statusIcon.setToolTipText(text);
        } catch (Exception ex) {
        }
    }

    public static void showReaderDialog(CardReaderCore cr, String title) {
        try {
            // <editor-fold defaultstate="collapsed" desc="init dialog">
            List names = cr.getReaderNames();

            // Modal with no owner: setVisible(true) blocks the caller until the dialog is closed.
            JDialog d = new JDialog((Dialog) null, title, true);
            d.add(new OptionsPanel(cr, names));

            Dimension size = new Dimension(570, 420);
            d.setSize(size);
            d.setPreferredSize(size);
            d.setLocationRelativeTo(null);
            d.setResizable(false);
            d.setModal(true);

            d.setVisible(true);
            // closed by its title bar, it was only hidden
            d.dispose();

            // </editor-fold>
        } catch (Exception ex) {
            CardReaderApplet.log.log(Level.SEVERE, null, ex);
        }
    }

    @Override
    public final void showLogDetails() {
        // The report is sent through the JavaScript bridge on a separate thread, not the caller's.
        new LogReportThread(this).start();
    }

    @Override
    public final void setBrowserPopup(boolean browser) {
        // do nothing.
    }

    @Override
    public final JSObject getWindow() {
        // Fetched once and cached until stop().
        if (this.window == null) {
            this.window = JSObject.getWindow(this);
        }
        return this.window;
    }
}
