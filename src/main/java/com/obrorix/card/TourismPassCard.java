package com.obrorix.card;

/**
 * A tourism pass card with an Id printed on it.
 * 
 *
 */
public final class TourismPassCard extends IdCard {
	
	/**
	 * Create a new instance with an UID and the internal ID printed on the card.
	 * @param 	uid  			The card UID.
	 * @param 	passId  		The internal Id printed on the card.
	 */
	public TourismPassCard(String uid, String passId) {
		super(uid, passId);
		description = "Examplecity tourism pass";
		systemType = "OTCM_RTM";
		chipType = "MIFARE_UL";
	}

}
