/*
 * Reader named 4700 that disconnects after each read and adds vendor queries to the base flow.
 * readPixInfo runs the base read, then sends two fixed commands and logs both replies. When the
 * card-details reply matches, it stores a flag and UID bytes in the tag map. Failures there are
 * logged and the base map is still returned. readUid may replace a short base UID with one read by
 * a Picopass command on the card's basic channel.
 */
package com.obrorix.reader2;

import com.obrorix.diagnostics.CardUtils;
import com.obrorix.diagnostics.LoggerFactory;

import java.util.Arrays;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;

public class IdentiveCloud4700Reader extends CardReader {

    /**
     * Named after CardReader, so these records go to the logger named for that class.
     */
    private static final Logger logger = LoggerFactory.getLogger(CardReader.class.getName());
    private static byte[] picopassUidCommand = new byte[]{-1, -52, 0, 0, 1, -109};
    private static byte[] extendedInfoCommand = new byte[]{-1, -52, 0, 0, 1, 30, 0};
    private static byte[] cardDetailsCommand = new byte[]{-1, -52, 0, 0, 1, -38, 0};

    public IdentiveCloud4700Reader(CardTerminal terminal) {
        super(terminal);
        setAlternateProtocol(true);
        setExclusiveMode(true);
        setReaderName("4700");
        disconnectAfterRead = true;
    }

    @Override
    protected final Map readPixInfo(Card card, CardChannel channel) {
        Map tagMap = super.readPixInfo(card, channel);

        try {
            // The extended-info reply is only logged and is never stored in the map.
            byte[] extInf = transmitBytes(extendedInfoCommand, channel);
            logger.log(Level.FINE, "4700 F EXTENDED INFO:{0}", CardUtils.bytesToHex(extInf));

            byte[] resp = transmitBytes(cardDetailsCommand, channel);
            logger.log(Level.FINE, "4700 F GET CARD DETAILS:{0}", CardUtils.bytesToHex(resp));

            // A null or too-short reply fails on indexing, is caught below, and the base map is
            // returned. On a match, resp[2] is the UID length: a value of 7 copies indexes 3 to 9.
            if (resp[1] == 69) {
                tagMap.put("4700_B_PRIME", Boolean.TRUE);
                tagMap.put("4700_UID", Arrays.copyOfRange(resp, 3, 3 + resp[2]));
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "IdentiveCloud4700 initReading exception", e);
        }

        return tagMap;
    }

    @Override
    protected final String readUid(Card card, Map tagMap) {

        String uidStr = super.readUid(card, tagMap);
        // Only a non-null UID of at most eight characters triggers the Picopass query, which
        // replaces the UID only when it yields a value.
        if (uidStr != null && uidStr.length() <= 8) {

            String pUidStr = readPicopassUid(card);
            if (pUidStr != null) {
                uidStr = pUidStr;
            }
            logger.log(Level.FINE, "PicopassUid: {0}", pUidStr);
        }

        return uidStr;
    }

    private static String readPicopassUid(Card card) {
        String uidStr = null;
        try {
            CardChannel channel = card.getBasicChannel();

            // Get Picopass UID
            byte[] resp = transmitBytes(picopassUidCommand, channel);
            // Accepted only as a 14-byte reply with the fixed values checked at indexes 7, 8 and
            // 12; the UID is the eight bytes at indexes 1 to 8.
            if (resp != null && resp.length == 14 && resp[12] == -112 && resp[7] == 18 && resp[8] == -32) {
                uidStr = CardUtils.bytesToHex(Arrays.copyOfRange(resp, 1, 9));
            }

        } catch (Exception e) {
            // transmitBytes rethrows CardException unchecked
            if (!(e instanceof CardException)) {
                // Exceptions other than CardException propagate to readUid's caller; a
                // CardException is logged and yields null.
                throw e;
            }
            logger.log(Level.FINE, "getPicopassUid exception", e);
        }
        return uidStr;

    }
}
