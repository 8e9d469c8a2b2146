/*
 * Reader named HID that starts a registry configuration thread when it loads settings on Windows.
 * It also retries failed reads of blocks 6 and 7 with fixed raw commands. loadSettings reads
 * omnikeyProtocols, which OmnikeyConfigThread sets to a nonzero value, so the thread starts only
 * while that value is still 0. readCommand delegates to the base read and falls back only for
 * those two blocks when the base read returned null.
 */
package com.obrorix.reader2;

import com.obrorix.diagnostics.CardUtils;
import com.obrorix.diagnostics.LoggerFactory;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

/**
 * Omnikey reader whose blocks 6 and 7 may not be read the usual way. At
 * start up it may change a config option at OS level.
 *
 */
public class OmnikeyReader extends CardReader {

    /**
     * Package-visible so OmnikeyConfigThread can log through the reader it configures.
     */
    static final Logger logger = LoggerFactory.getLogger(OmnikeyReader.class.getName());
    /**
     * Whole APDUs sent as they are when the usual read of block 6 or 7 returns null.
     */
    private static byte[] rawBlock6Command = new byte[]{-1, -96, 0, 5, 10, 1, 0, 0, 0, 0, 100, 12, 6, 69, 86, 0};
    private static byte[] rawBlock7Command = new byte[]{-1, -96, 0, 5, 10, 1, 0, 0, 0, 0, 100, 12, 7, -52, 71, 0};

    public OmnikeyReader(CardTerminal terminal) {
        super(terminal);
        setAlternateProtocol(true);
        setExclusiveMode(true);
        setReaderName("HID");
    }

    @Override
    public final void loadSettings() {
        super.loadSettings();

        try {
            // A default of 0 means no outcome has been stored yet; for OmnikeyReader itself this
            // node is the package node that OmnikeyConfigThread writes.
            int omnikeyConfig = Preferences.userNodeForPackage(getClass()).getInt("omnikeyProtocols", 0);
            logger.log(Level.FINE, "OmnikeyConfig: {0}", omnikeyConfig);

            // The thread is started without waiting, so a second loadSettings call before it
            // stores a value starts another one.
            if (CardUtils.isWindows() && omnikeyConfig == 0) {
                // Registry change runs in a separate thread
                new OmnikeyConfigThread(this).start();
            }

        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error in the Omnikey configuration", e);
        }
    }

    // Blocks 6 and 7 may fail with the usual command: fall back to raw commands
    @Override
    public final byte[] readCommand(Card card, byte block) {

        byte[] result = null;
        result = super.readCommand(card, block);

        // Other blocks, and any non-null base result, are returned unchanged.
        if (result == null && (block == (byte) 6 || block == (byte) 7)) {
            try {

                logger.fine("Omnikey unable to read block. Try raw command.");
                CardChannel channel = card.getBasicChannel();

                ResponseAPDU response = block == (byte) 6
                        ? channel.transmit(new CommandAPDU(rawBlock6Command))
                        : channel.transmit(new CommandAPDU(rawBlock7Command));

                byte[] respArray = response.getBytes();
                String rep = CardUtils.bytesToHex(response.getBytes());
                logger.log(Level.FINE, "response: {0}", rep);
                result = null;
                // A reply longer than six bytes loses its first two and last four bytes, so 22
                // bytes yield 16. Shorter replies leave the result null.
                if (respArray != null && respArray.length > 6) {
                    result = Arrays.copyOfRange(respArray, 2, respArray.length - 4);
                }

            } catch (CardException e) {
                // A card error is logged at FINE and any other exception at WARNING; both return
                // null.
                logger.log(Level.FINE, "", e);

            } catch (Exception e) {
                logger.log(Level.WARNING, "", e);
            }
        }

        return result;
    }
}
