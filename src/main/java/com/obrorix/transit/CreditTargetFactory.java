package com.obrorix.transit;

import com.obrorix.card.AbstractCard;
import com.obrorix.card.RetailApiCard;
import com.obrorix.diagnostics.LoggerFactory;

import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

/**
 * Creates a card from a mobile with a RetailAPI cardlet.
 */
public class CreditTargetFactory {
	private static final Logger logger = LoggerFactory.getLogger(CreditTargetFactory.class.getName());

	/**
	 * SELECT by AID of the RetailAPI cardlet, F0 52 45 54 41 49 4C ("RETAIL").
	 */
	private static final byte[] selectCardletCommand = {0x00, (byte) 0xA4, 0x04, 0x00, 0x07,
		(byte) 0xF0, 0x52, 0x45, 0x54, 0x41, 0x49, 0x4C, 0x00};

	/**
	 * Asks the cardlet for the identifier of each retailer, the code group alone when no retailer
	 * is given.
	 *
	 * @return the card of the first retailer the cardlet answers 9000 for, or null
	 */
	public static AbstractCard createCreditTarget(CardChannel channel, String codeGroup, String[] retailerIds) {
		String[] ids = retailerIds != null ? retailerIds : codeGroup != null ? new String[] {codeGroup} : new String[0];
		try {
			if (ids.length == 0 || channel.transmit(new CommandAPDU(selectCardletCommand)).getSW() != 0x9000) {
				return null;
			}
			for (String id : ids) {
				// GET IDENTIFIER: 80 20 00 00 Lc retailer id, Le 00
				ResponseAPDU rsp = channel.transmit(new CommandAPDU(0x80, 0x20, 0x00, 0x00,
						id.getBytes(StandardCharsets.UTF_8), 256));
				logger.log(Level.FINE, "RetailAPI retailer {0}: {1}", new Object[] {id, Integer.toHexString(rsp.getSW())});
				if (rsp.getSW() == 0x9000) {
					return new RetailApiCard(PixTargetFactory.readUid(channel), new String(rsp.getData(), StandardCharsets.UTF_8));
				}
			}
		} catch (CardException ex) {
			logger.log(Level.FINE, "RetailAPI", ex);
		}
		return null;
	}
}
