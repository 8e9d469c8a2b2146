/*
 * Reader named ACC, in alternate-protocol exclusive mode, that takes the UID from the card's ATR
 * historical bytes.
 */
package com.obrorix.reader2;

import com.obrorix.diagnostics.CardUtils;

import java.util.Map;

import javax.smartcardio.Card;
import javax.smartcardio.CardTerminal;

public final class AccReader extends CardReader {

    public AccReader(CardTerminal terminal) {
        super(terminal);

        setAlternateProtocol(true);
        setExclusiveMode(true);
        setReaderName("ACC");
    }

    @Override
    protected final String readUid(Card card, Map tagMap) {

        // Drops the first two hex characters of the historical bytes and keeps the rest as the
        // UID.
        String uid = CardUtils.bytesToHex(card.getATR().getHistoricalBytes()).substring(2);

        return uid;
    }
}
