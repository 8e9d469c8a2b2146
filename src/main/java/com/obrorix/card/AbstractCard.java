package com.obrorix.card;

import java.util.HashMap;
import java.util.Map;

/**
 * Abstract representation of card entities.
 * 
 */
public abstract class AbstractCard {
	
	/**
	 * Raw UID as read on the card.
	 */
	String serialNumber;
	
	/**
	 * Display name.
	 */
	String displayName = "";
	
	/**
	 * Details about the card.
	 */
	String description = "";
	
	/**
	 * Chip type attribute.
	 */
	String chipType = null;
	
	/**
	 * System type attribute.
	 */
	String systemType = null;
	

	/**
	 * Create a new instance with given UID.
	 * A UID shorter than 16 characters is right-padded with zeros.
	 * @param serialNumber The card UID.
	 */
	public AbstractCard(String serialNumber) {
		if(serialNumber != null && serialNumber.length() < 16) {
			int n = 16 - serialNumber.length();
			serialNumber = String.format("%s%0" + n + "d", serialNumber, 0);
		}
		this.serialNumber = serialNumber;
	}
	

	/**
	 * Gets the card UID.
	 * @return The card UID.
	 */
	public final String getSerialNumber() {
		return serialNumber;
	}

	/**
	 * Gets the display name.
	 * @return The name.
	 */
	public final String getDisplayName() {
		return displayName;
	}
	
	/**
	 * Sets the display name.
	 */
	public void setDisplayName(String displayName) {
		if(displayName == null) {
			displayName = "Unknown card";
		}
		this.displayName = displayName;
	}
	
	/**
	 * Gets the card details.
	 * @return The description.
	 */
	public final String getDescription() {
		return description;
	}

	/**
	 * Completes card identification and features details.
	 * @return A dictionary of card identification and features attributes.
	 */
	public Map getAttributes() {
		Map attrs = new HashMap();
		if(chipType != null) {
			attrs.put("chipType", chipType);
		}
		if(systemType != null) {
			attrs.put("systemType", systemType);
		}
		return attrs;
	}

}
