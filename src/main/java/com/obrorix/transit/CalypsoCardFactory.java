package com.obrorix.transit;

import com.obrorix.CardReaderCore;
import com.obrorix.card.AbstractCard;
import com.obrorix.card.CalypsoCredential;
import com.obrorix.card2.CalypsoCommands;
import com.obrorix.diagnostics.CardUtils;
import com.obrorix.diagnostics.JsBridge;
import com.obrorix.diagnostics.LoggerFactory;
import com.obrorix.jbadger.Tlv;
import com.obrorix.reader.CardFamily;
import com.obrorix.reader.PixInfo;
import com.obrorix.reader2.CardReader;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;

public class CalypsoCardFactory {
	private static final Logger logger = LoggerFactory.getLogger(CalypsoCardFactory.class.getName());
	private static byte[] emptySelectData = new byte[] { 0x00, (byte)0xA4, 0x04, 0x00, 0x00 };
	
	/**
	 * Create a Calypso card from the serial number found in the 0x6F tag data of the Calypso application,
	 * the UID reported by the 4700 reader, or the UID when the PIX of the ATR names Calypso.
	 * 
	 * @see {@link com.obrorix.card.CalypsoCredential}
	 * 
	 * @param channel the card channel
	 * @param uid UID in hex
	 * @param map map with additional reader values
	 * @return the Calypso credential
	 */	
	public static AbstractCard createCalypsoCard(CardChannel channel, String uid, Map<String, Object> map) {
		CalypsoCredential result = null;
		
		byte[] serialNumber = readCalypsoSerial(channel, uid, map);
		
		if(serialNumber != null){
			try{
				result = new CalypsoCredential(serialNumber);
				result.setAccessor((PixInfo)map.get("pix"));
				
				String sn = result.getSerialNumber();
				
				logger.log(Level.INFO, "Calypso card, uid={0} SN={1}", new Object[] {uid, sn});
				
				Boolean bPrime = (Boolean)map.get("4700_B_PRIME");
				if(Boolean.TRUE.equals(bPrime)){
					result.setCardType("INNOVATRON");
				}
				
				// report a serial number that differs from the uid
				if(sn != null && !sn.equals("" + uid) && !sn.equals(uid)){
					new JsBridge(CardReaderCore.getInstance().getWindow())
							.reportError(new Exception("Calypso card, uid=" + uid + "" + sn));
				}
			} catch(Exception ex){
				logger.log(Level.WARNING, "Calypso error", ex);
			}
		}
		return result;
	}
	
	/**
	 * Read Calypso serial number from 0x6F tag in Calypso application memory.  
	 * 
	 * @param channel card channel
	 * @param uid UID in hex
	 * @param map map with additional reader values
	 * @return the serial number, or null
	 */
	private static byte[] readCalypsoSerial(CardChannel channel, String uid, Map<String, Object> map){
		byte[] result = null;
		
		try{
			byte[] data = CardReader.transmitBytes(emptySelectData, channel);
			logger.log(Level.INFO, "Calypso app selection:{0}", CardUtils.bytesToHex(data));
			
			if(data != null && data.length == 2 && (data[0] == (byte)0x90 || data[0] == (byte)0x62 && data[1] == (byte)0x83)){
				logger.log(Level.FINE, "Calypso answer: {0}", CardUtils.bytesToHex(data));
				data = CalypsoCommands.getFci((byte)0, channel);
			} else if(data != null && data.length == 2 && data[0] == (byte)0x61){
				logger.log(Level.FINE, "Calypso answer: {0}", CardUtils.bytesToHex(data));
				data = CalypsoCommands.getResponse(data[1], channel);
			}
			
			if(data != null && data.length > 2){
				data = Tlv.findTag(data, (byte)0x6F);
				data = Tlv.findTag(data, (byte)0xA5);
				data = Tlv.findTag(data, new byte[] {(byte)0xBF, (byte)0x0C});
				data = Tlv.findTag(data, (byte)0xC7);
				if(data != null && data.length == 8){
					result = data;
					logger.log(Level.INFO, "Calypso serial number in memory: {0}", CardUtils.bytesToHex(result));
				} else {
					logger.log(Level.INFO, "Calypso identified, but could not read Calypso serial number");
				}				
			}			
		} catch(CardException ex){
			logger.log(Level.FINE, "Failed to read Calypso application: {0}", ex.getMessage());
		}
		
		if(result == null){
			Boolean reportMemoryUid = (Boolean)map.get("4700_B_PRIME");
			byte[] reportedUid = (byte[])map.get("4700_UID");
			if(Boolean.TRUE.equals(reportMemoryUid) && uid != null && (reportedUid.length == 4 || reportedUid.length == 8)){
				logger.log(Level.INFO, "Calypso uid from reader 4700 F card info: {0}", CardUtils.bytesToHex(reportedUid));
				result = reportedUid;				
			}
		}
		
		PixInfo pix = (PixInfo)map.get("pix");
		boolean pixCalypso = pix != null && pix.getCardFamily() == CardFamily.CALYPSO_INNOVATRON;
		if(result == null && uid != null && pixCalypso){
			logger.log(Level.INFO, "Calypso recognized by PIX value: {0}", pix);
			result = CardUtils.hexToBytes(uid);
		}
		
		return result;
	}
}
