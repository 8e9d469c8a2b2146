package com.obrorix.card;

/**
 * A tourism card with an invoice number printed on it.
 * 
 *
 */
public final class TourismIdCard extends IdCard {
	
	/**
	 * Create a new instance with an UID and the invoice printed on the card.
	 * 
	 * @param 	uid  			The card UID.
	 * @param 	invoiceNumber  			The invoice number printed on the card.
	 */
	public TourismIdCard(String uid, String invoiceNumber) {
		super(uid, invoiceNumber);
		description = "Exampletown tourism ID";
		systemType = "OT_TOULOUSE";
		chipType = "MIFARE_DESFIRE";
	}

}
