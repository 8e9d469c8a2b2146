/*
 * Returns UI messages by key from a properties bundle that is loaded lazily on first use, falling
 * back to inline English text when the bundle cannot be found. The bundle is cached in a static
 * field shared by all callers until clearBundle resets it, so the next getMessage loads it again.
 * An unknown key yields an empty string instead of an exception.
 */
package com.obrorix.diagnostics;

import com.obrorix.CardReaderCore;

import java.io.StringReader;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Configurable ResourceBundle which contains internationalized messages.
 * 
 */
public class MessageBundle {
    private static final Logger log = LoggerFactory.getLogger(MessageBundle.class.getName());
    /**
     * Null means not yet loaded or cleared, which makes the next getMessage attempt the load.
     */
    private static ResourceBundle bundle = null;

    /**
     * Gets the corresponding key String.
     */
    public static String getMessage(String key) {
        String message;
        if (bundle == null) {
            try {
                // The control limits the lookup to .properties files for the default locale,
                // skipping class-based bundles.
                bundle = ResourceBundle.getBundle("com.obrorix.messages.messages", ResourceBundle.Control.getControl(ResourceBundle.Control.FORMAT_PROPERTIES));
            } catch (Exception ex) {
                log.log(Level.WARNING, "Unable to find messages resources.");

                try {
                    // Create custom resource bundle
                    String content =
                            "config.title=Card reader tool\n"
                            + "config.tab.options=Options\n"
                            + "config.tab.infos=Infos\n"
                            + "config.sendLogs=Send logs...\n"
                            + "config.dialog.confirmMsg=Your are about to send information about this card reader to Norvane. Press OK to confirm.\n"
                            + "config.dialog.logSendMsg=Data sent!\n"
                            + "config.option.browserPopup=Give focus to the browser when a card is read\n"
                            + "config.option.browserPopup.tip=Select this option to show and maximize your browser window (Internet Explorer, Firefox, etc.) when you scan a card on your card reader.\n"
                            + "config.info.version=Version:\n"
                            + "config.info.java=Java:\n"
                            + "config.info.reader=Card reader selected:\n"
                            + "config.info.otherreaders=Other readers detected:\n";

                    // Parses the inline text in properties format, one key=value pair per line.
                    bundle = new PropertyResourceBundle(new StringReader(content));
                } catch (Exception ex2) {
                    // Here the bundle stays null; the error is passed to JsBridge only when a core
                    // instance exists.
                    log.log(Level.SEVERE, "Unable to create custom resources.");
                    // Report error details
                    if (CardReaderCore.getInstance() != null) {
                        new JsBridge(CardReaderCore.getInstance().getWindow()).reportError(ex2);
                    }
                }
            }
        }

        try {
            message = bundle.getString(key);
        } catch (MissingResourceException mre) {
            // A key absent from the bundle gives blank text, so callers never handle
            // MissingResourceException.
            message = "";
        }
        return message;
    }

    /**
     * Clears the custom bundle resource.
     */
    public static void clearBundle() {
        // The next getMessage repeats the lookup, picking up the current default locale.
        bundle = null;
    }
}
