/*
 * Reader named 5127 that disconnects after each read and builds a BleCard from the channel through
 * the PACS card factory. It drops a repeat of the same serial within ten seconds. It also rejects
 * 16-character UIDs whose last two characters are not "00", and keeps the base validation
 * otherwise.
 */
package com.obrorix.reader2;

import com.obrorix.card.AbstractCard;
import com.obrorix.card.BleCard;
import com.obrorix.diagnostics.LoggerFactory;
import com.obrorix.transit.HidPacsCardFactory;

import java.util.Calendar;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardTerminal;

public class BleReader extends CardReader {

    private static final Logger logger = LoggerFactory.getLogger(BleReader.class.getName());
    /**
     * Serial and time of the last accepted BLE card; both are null until one is accepted.
     */
    private String lastUid = null;
    private Calendar lastSeen = null;

    public BleReader(CardTerminal terminal) {
        super(terminal);
        setAlternateProtocol(true);
        setExclusiveMode(true);
        setReaderName("5127");
        disconnectAfterRead = true;
    }

    @Override
    protected final AbstractCard createExtraTarget(Card card, CardChannel channel, String uid, Map tagMap) {

        BleCard bleCard = null;
        // Ignore the same BLE card if it was seen less than 10 seconds ago
        if ((bleCard = HidPacsCardFactory.createPacsCard(channel)) != null && bleCard.getSerialNumber() != null) {

            Calendar now = Calendar.getInstance();

            // A repeat within 10,000 ms returns null without refreshing lastSeen, so a card left
            // on the reader is accepted again ten seconds after it was first accepted.
            if (bleCard.getSerialNumber().equals(lastUid) && lastSeen != null && now.getTimeInMillis() - lastSeen.getTimeInMillis() < 1000 * 10) {
                logger.log(Level.INFO, "Same BLE card on reader: {0}", lastUid);
                bleCard = null;

            } else {
                lastSeen = now;
                lastUid = bleCard.getSerialNumber();
            }
        }

        return bleCard;

    }

    @Override
    protected final String validateUid(String uid) {
        String newUid = super.validateUid(uid);
        // E.g. "0123456789ABCD01" is logged and rejected, while "0123456789ABCD00" keeps the base
        // result.
        if (uid != null && uid.length() == 16 && !"00".equals(uid.substring(14, 16))) {
            logger.log(Level.FINE, "BLE UID: {0}", uid);
            newUid = null;
        }

        return newUid;
    }
}
