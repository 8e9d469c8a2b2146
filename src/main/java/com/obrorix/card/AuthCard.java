package com.obrorix.card;

import com.obrorix.reader.PixInfo;

/**
 * AuthCard specializes AbstractCard with pix data.
 * 
 */
public class AuthCard extends AbstractCard {
	
	/**
	 * Assigned accessor.
	 */
	private PixInfo accessor = null;


	/**
	 * Create a new instance with given UID.
	 * This constructor is called by derived classes
	 * which already add some card properties.
	 * 
	 * @param serialNumber The card UID.
	 */
	public AuthCard(String serialNumber) {
		super(serialNumber);
		description = "Cless card";
	}

	/**
	 * Accessor.
	 * @return  The assigned PIX data, or null.
	 */
	public final PixInfo getAccessor() {
		return accessor;
	}
	
	/**
	 * Setter.
	 * @param info  PIX data
	 */
	public final void setAccessor(PixInfo info) {
		accessor = info;
	}
	

}
