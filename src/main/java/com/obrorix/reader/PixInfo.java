/*
 * Decodes the PIX bytes of a contactless ATR into a standard and a card family. fromAtr checks the
 * ATR header and copies three bytes into a PixInfo whose fields never change, returning null when
 * the header does not match. getStandard maps the SS byte, getCardFamily maps the NN and SAK pair,
 * and toString joins both labels as "family (standard)".
 */
package com.obrorix.reader;

import com.obrorix.diagnostics.LoggerFactory;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.smartcardio.ATR;

public class PixInfo {
    private static final Logger logger = LoggerFactory.getLogger(PixInfo.class.getName());

    private final byte ss;
    private final byte nn;
    private final byte sak;
    
    public PixInfo(byte ss, byte nn, byte sak) {
        this.ss = ss;
        this.nn = nn;
        this.sak = sak;
    }
    
    // Reads the PIX bytes (offsets 12 to 14) of a contactless ATR
    public static PixInfo fromAtr(ATR atr) {
        byte[] baatr = atr.getBytes();
        PixInfo pixinfo = null;

        // The header must be 3B at offset 0 and 80 4F at offsets 4 and 5; any other ATR yields
        // null rather than a PixInfo, so callers must check the result.
        if ((baatr.length > 5) &&
            ((baatr[0] == 0x3B) &
            (baatr[4] == (byte) 0x80) &
            (baatr[5] == 0x4F))) {
            pixinfo = new PixInfo(baatr[12], baatr[13], baatr[14]);
            logger.log(Level.INFO, "PIX.SS={0} PIX.NN={1} {2}", new Object[]{pixinfo.ss, pixinfo.nn, pixinfo.sak});
        } else {
            logger.log(Level.FINE, "No PIX information");
        }
        
        return pixinfo;
    }
    
    public final IsoStandard getStandard() {
        // SS values with no case, such as 4, 8, 10, anything above 11 or a negative byte, give
        // UNKNOWN rather than an exception.
        switch (ss) {
            case 0: return IsoStandard.NO_INFORMATION;
            case 1: return IsoStandard.ISO14443_A_1;
            case 2: return IsoStandard.ISO14443_A_2;
            case 3: return IsoStandard.ISO14443_A_3_4;
            case 5: return IsoStandard.ISO14443_B_1;
            case 6: return IsoStandard.ISO14443_B_2;
            case 7: return IsoStandard.ISO14443_B_3_4;
            case 9: return IsoStandard.ISO_CODE1;
            case 0x0B: return IsoStandard.ISO15693;
            default: return IsoStandard.UNKNOWN;
        }
    }
    
    public final CardFamily getCardFamily() {
        // NN and SAK are tested as a pair: NN 00 with SAK 01, 02 or 03 gives the three Mifare
        // families, NN FF with SAK B7 or C0 gives Picopass or Calypso, and any other pair gives
        // UNKNOWN.
        if ((nn == 0x00) & (sak == 0x01)) {
            return CardFamily.MIFARE_1K;
        }
        if ((nn == 0x00) & (sak == 0x02)) {
            return CardFamily.MIFARE_4K;
        }
        if ((nn == 0x00) & (sak == 0x03)) {
            return CardFamily.MIFARE_UL;
        }
        // The (byte) casts matter because Java bytes are signed: nn holds -1 for FF, which would
        // never equal the int 0xFF.
        if ((nn == (byte) 0xFF) & (sak == (byte) 0xB7)) {
            return CardFamily.INSIDE_PICOPASS;
        }
        if ((nn == (byte) 0xFF) & (sak == (byte) 0xC0)) {
            return CardFamily.CALYPSO_INNOVATRON;
        }
        
        return CardFamily.UNKNOWN;
    }
    
    @Override
    public String toString() {
        return getCardFamily().toString() + " (" + getStandard().toString() + ")";
    }
    
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof PixInfo) {
            PixInfo otherpix = (PixInfo) obj;
            // Equality compares the three raw bytes, not the decoded family and standard.
            return ((this.ss == otherpix.ss) &
                    (this.nn == otherpix.nn) &
                    (this.sak == otherpix.sak));
        }
        return false;
    }
}
