package com.obrorix.card;

/**
 * Represents details about a mobile with a RetailAPI cardlet.
 * 
 *
 */
public final class RetailApiCard extends AbstractCard {
	
	/**
	 * The loyalty card number of the cardlet.
	 */
	private final String identifier;
	
	/**
	 * Create a new instance with given UID.
	 * @param serialNumber 	The serial number of the mobile chip.
	 * @param identifier 	The loyalty card number of the cardlet.
	 */
	public RetailApiCard(String serialNumber, String identifier) {
		super(serialNumber);
		this.identifier = identifier;
		displayName = "Mobile with RetailAPI cardlet and Examplecorp identifiers";
		description = "RetailAPI mobile";
		chipType = "NFC_MOBILE";
		systemType = "RETAILAPI";
	}
	/**
	 * Does nothing, so the display name cannot be changed.
	 */
	@Override
    public final void setDisplayName(String name) {
		
	}
	/**
	 * Gets the identifier of the cardlet.
	 * @return The loyalty card number of the cardlet
	 */
	public final String getIdentifier() {
		return identifier;
	}

}
