/*
 * Reads an HID PACS record over an HID secure channel and turns it into a BleCard. createPacsCard
 * gets the raw answer from exchangePacsAnswer, which opens the channel, asks for the PACS data
 * and, once the channel is open, terminates it in a finally block even if the read fails. A
 * payload starting with 0x03 whose credential is 26 bits long yields a number cut from a fixed bit
 * range. A bare status starting with 0x90 yields -1, and anything else gives null.
 */
package com.obrorix.transit;

import com.obrorix.card.BleCard;
import com.obrorix.diagnostics.BitString;
import com.obrorix.diagnostics.CardUtils;
import com.obrorix.diagnostics.LoggerFactory;
import com.obrorix.spe.HIDSecureChannel;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.smartcardio.CardChannel;

public class HidPacsCardFactory {
	private static final Logger logger = LoggerFactory.getLogger(HidPacsCardFactory.class.getName());
	
	public static BleCard createPacsCard(CardChannel channel){
		BleCard result = null;
		
		byte[] pacs = exchangePacsAnswer(channel);
		
		if(pacs != null){
			Integer unifiedNumber = null;
			
			if(pacs != null && pacs.length > 2 && pacs[0] == 0x03 && pacs[pacs.length-2] == (byte)0x90){
				byte len = pacs[1];
				byte bitsPad = pacs[2];
				
				// Byte 1 counts the pad-bits byte plus the data, so len 5 copies bytes 3 to 6; the
				// trailing bitsPad bits are then dropped from the bit string.
				byte[] data = Arrays.copyOfRange(pacs, 3, 3 + len - 1);
				BitString ds = new BitString(data);
				ds = ds.substring(0, ds.length() - bitsPad);
				
				if(ds.length() == 26){
					ds = ds.substring(9, 16);
					
					unifiedNumber = new BigInteger(ds.toBytes(true, true)).intValue();
				}
			} else if(pacs != null && pacs.length == 2 && pacs[0] == (byte)0x90){
				unifiedNumber = -1;
			}
			
			if(unifiedNumber != null){
				// A zero or negative number, including the -1 from a bare status answer, is stored
				// as -1.
				if(unifiedNumber <= 0)
					result = new BleCard(-1);
				else
					result = new BleCard(unifiedNumber);
			}
		}
			
		return result;
	}
	
	private static byte[] exchangePacsAnswer(CardChannel channel){
		HIDSecureChannel ch = new HIDSecureChannel();
		boolean opened = ch.openSecureChannel(channel);
		
		logger.log(Level.FINE, "HID secure channel opened: {0}", opened);
		
		byte[] result = null;
		
		if(opened){
			try {
				result = ch.getPacs(channel);
				
				logger.log(Level.FINE, "PACS answer: {0}", CardUtils.bytesToHex(result));
			} catch(Exception ex){
				logger.log(Level.FINE, "PACS read failed", ex);
				result = null;
			} finally{
				opened = ch.terminateSecureChannel(channel);
				logger.log(Level.FINE, "HID secure channel terminated: {0}", opened);
			}
		}
		
		return result;
	}	
}
