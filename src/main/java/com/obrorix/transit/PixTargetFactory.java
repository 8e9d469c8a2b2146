package com.obrorix.transit;

import com.obrorix.card.AbstractCard;
import com.obrorix.card.SimpleCard;
import com.obrorix.diagnostics.CardUtils;
import com.obrorix.diagnostics.LoggerFactory;
import com.obrorix.reader.CardFamily;
import com.obrorix.reader.PixInfo;
import com.obrorix.reader2.CardReader;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;

/**
 * Creates a card of a known family from the PIX of its ATR.
 */
public class PixTargetFactory {
	private static final Logger logger = LoggerFactory.getLogger(PixTargetFactory.class.getName());

	/**
	 * PC/SC GET DATA pseudo-APDU for the UID.
	 */
	private static final byte[] uidCommand = {(byte) 0xFF, (byte) 0xCA, 0, 0, 0};

	/**
	 * @return a SimpleCard when the ATR carries the PIX of a known family and the UID is read,
	 * null otherwise
	 */
	public static AbstractCard createPixTarget(CardReader reader, Card card, CardChannel channel) {
		PixInfo pix = PixInfo.fromAtr(card.getATR());
		if (pix == null || pix.getCardFamily() == CardFamily.UNKNOWN) {
			return null;
		}
		String uid = readUid(channel);
		logger.log(Level.FINE, "PIX target {0}, UID {1}", new Object[] {pix, uid});
		return uid == null ? null : new SimpleCard(uid, pix);
	}

	/**
	 * Reads the UID with GET DATA.
	 *
	 * @return the UID in hex, null unless the card answered 9000 with data
	 */
	static String readUid(CardChannel channel) {
		byte[] rsp = CardReader.transmitBytes(uidCommand, channel);
		if (rsp.length > 2 && rsp[rsp.length - 2] == (byte) 0x90 && rsp[rsp.length - 1] == 0) {
			return CardUtils.bytesToHex(Arrays.copyOf(rsp, rsp.length - 2));
		}
		return null;
	}
}
