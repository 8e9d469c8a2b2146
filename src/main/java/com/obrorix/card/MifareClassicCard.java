package com.obrorix.card;

/**
 * Encapsulates details about a MIFARE Classic card.
 * 
 */
public final class MifareClassicCard extends AuthCard {
	
	
	/**
	 * Returns a generic MIFARE Classic card with just its UID.
	 * @param 	serialNumber  The card UID.
	 */
	public MifareClassicCard(String serialNumber) {
		super(serialNumber);
		description = "Mifare Classic";
		chipType = "MIFARE_CLASSIC";
	}

}
