package com.obrorix.card;

/**
 * IdCard specializes AuthCard with a string number.
 * 
 */
public class IdCard extends AuthCard {
	
	/**
	 *  IdCard identifier, e.g. the number printed on the card.
	 */
	private String number = null;
	

	/**
	 * Create a new instance with given UID.
	 * This constructor is called by derived classes
	 * which already add some card properties.
	 * 
	 * @param serialNumber The card UID.
	 */
	public IdCard(String serialNumber) {
		super(serialNumber);
	}
	
	/**
	 * Create a new instance with given UID and number.
	 * This constructor is called by derived classes
	 * which already add some card properties.
	 * 
	 * @param serialNumber The card UID.
	 * @param number The printed number.
	 */
	public IdCard(String serialNumber, String number) {
		super(serialNumber);
		this.number = number;
	}
	
	/**
	 * Accessor.
	 * @return  The card number.
	 */
	public final String getNumber() {
		return number;
	}
	
	/**
	 * Setter.
	 */
	public final void setNumber(String number) {
		this.number = number;
	}
	

}
