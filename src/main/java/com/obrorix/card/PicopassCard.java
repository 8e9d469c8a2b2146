package com.obrorix.card;

/**
 * A PICOPASS card with a number printed on it.
 * 
 *
 */
public final class PicopassCard extends IdCard {
	
	/**
	 * Create a new instance with an UID and the number printed on the card.
	 * 
	 * @param 	uid  			The card UID.
	 * @param 	number  			The number printed on the card.
	 */
	public PicopassCard(String uid, String number) {
		super(uid, number);
		description = "Picopass";
		chipType = "PICOPASS";
	}

}
