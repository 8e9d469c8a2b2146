package com.obrorix.card2;

import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

/**
 * ISO 7816-4 commands of the tourism (Intercode) application.
 */
public class CardCommands {

    /** SELECT by DF name of the Intercode application, "1TIC.ICA". */
    private static final byte[] selectIntercode = { 0x00, (byte) 0xA4, 0x04, 0x00, 0x08,
        0x31, 0x54, 0x49, 0x43, 0x2E, 0x49, 0x43, 0x41, 0x00 };

    /**
     * Selects the tourism application.
     *
     * @return true when the card answered 9000
     */
    public static boolean selectApplication(CardChannel channel) throws CardException {
        return channel.transmit(new CommandAPDU(selectIntercode)).getSW() == 0x9000;
    }

    /**
     * Reads one record of a file given by its short identifier.
     *
     * @return the record without the status word, null unless the card answered 9000
     */
    public static byte[] readRecord(byte file, byte record, byte length, CardChannel channel) throws CardException {
        ResponseAPDU rsp = channel.transmit(new CommandAPDU(new byte[] { 0x00, (byte) 0xB2, record,
            (byte) ((file << 3) | 0x04), length }));
        return rsp.getSW() == 0x9000 ? rsp.getData() : null;
    }
}
