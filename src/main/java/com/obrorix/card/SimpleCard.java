package com.obrorix.card;

import com.obrorix.reader.PixInfo;

/**
 * A contactless card known only by its UID and the PIX of its ATR.
 * 
 */
public final class SimpleCard extends AbstractCard {

	/**
	 * PIX data of the ATR.
	 */
	private final PixInfo pix;

	/**
	 * Create a new instance with given UID.
	 * @param serialNumber 	The card UID.
	 * @param pix 	The PIX data of the ATR.
	 */
	public SimpleCard(String serialNumber, PixInfo pix) {
		super(serialNumber);
		this.pix = pix;
		description = "PIX target";
	}

	/**
	 * Card family and standard, on lines of their own.
	 */
	@Override
	public final String toString() {
		return "Family: " + pix.getCardFamily() + "\nStandard: " + pix.getStandard();
	}

}
