package com.obrorix.card;

/**
 * Represents details about an NFC mobile with a cardlet.
 * 
 *
 */
public final class MobileCard extends AbstractCard {
	
	/**
	 * NFC status of the cardlet, null until set.
	 */
	private Boolean nfcEnabled = null;
	/**
	 * Credentials status of the cardlet, null until set.
	 */
	private Boolean credentialsSet = null;
	/**
	 * Sync status of the cardlet, null until set.
	 */
	private Boolean synced = null;
	
	/**
	 * Create a new instance with given UID.
	 * @param serialNumber 	The serial number of the mobile chip.
	 */
	public MobileCard(String serialNumber) {
		super(serialNumber);
		displayName = "NFC mobile with cardlet from Examplecorp";
		description = "NFC Mobile";
		chipType = "NFC_MOBILE";
	}
	/**
	 * Does nothing, so the display name cannot be changed.
	 */
	@Override
    public final void setDisplayName(String name) {
		
	}
	/**
	 * Gets the NFC status of the cardlet.
	 * @return 	The status, or null if not set.
	 */
	public final Boolean getNfcEnabled() {
		return nfcEnabled;
	}	
	/**
	 * Sets the NFC status of the cardlet.
	 */
	public final void setNfcEnabled(Boolean nfcEnabled) {
		this.nfcEnabled = nfcEnabled;
	}
	/**
	 * Gets the credentials status.
	 * @return 	The status, or null if not set.
	 */
	public final Boolean getCredentialsSet() {
		return credentialsSet;
	}	
	/**
	 * Sets the credentials status.
	 */
	public final void setCredentialsSet(Boolean credentialsSet) {
		this.credentialsSet = credentialsSet;
	}
	
	/**
	 * Gets the sync status of the cardlet.
	 * @return 	The status, or null if not set.
	 */
	public final Boolean getSynced() {
		return synced;
	}
	/**
	 * Sets the sync status of the cardlet.
	 */
	public final void setSynced(Boolean synced) {
		this.synced = synced;
	}

}
