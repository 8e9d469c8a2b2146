package com.obrorix.card;

import com.obrorix.diagnostics.CardUtils;

import java.math.BigInteger;

/**
 * A BLE device identified by an integer id.
 * Its serial number is "424C45" followed by the id as 5 bytes in hex.
 */
public final class BleCard extends IdCard {
	
	public BleCard(int uniqueId) {
		super(String.valueOf(uniqueId), String.valueOf(uniqueId));
		description = "BLE Device";
		displayName = "BLE Device";
		chipType = "NFC_BLE";
		systemType = "HID_SEOS";
		byte[] tmp = BigInteger.valueOf(uniqueId).toByteArray();
		if(tmp.length != 5) {
			// Left-pad the id to 5 bytes
			byte[] tmp1 = new byte[5];
			System.arraycopy(tmp, 0, tmp1, 5 - tmp.length, tmp.length);
			tmp = tmp1;
		}
		serialNumber = "424C45" + CardUtils.bytesToHex(tmp);
	}
	
}
