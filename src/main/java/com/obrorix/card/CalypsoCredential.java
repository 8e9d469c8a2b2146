package com.obrorix.card;

import com.obrorix.diagnostics.CardUtils;

/**
 * A Calypso card, identified by its serial number.
 * 
 */
public final class CalypsoCredential extends IdCard {

	/**
	 * Create a new instance from the serial number read on the card.
	 * @param 	serialNumber  	The serial number, whose hex form is the UID.
	 */
	public CalypsoCredential(byte[] serialNumber) {
		this(CardUtils.bytesToHex(serialNumber), null);
	}

	/**
	 * Create a new instance with an UID and the number printed on the card.
	 * @param 	uid  			The card UID.
	 * @param 	number  		The number printed on the card.
	 */
	public CalypsoCredential(String uid, String number) {
		super(uid, number);
		description = "Calypso";
		chipType = "CALYPSO";
	}

	/**
	 * Sets the chip type attribute.
	 */
	public final void setCardType(String cardType) {
		chipType = cardType;
	}

}
