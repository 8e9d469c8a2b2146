/*
 * Reads an identifier and three opt-in flags from a loyalty cardlet and wraps them in a
 * MobileCard. readCardletId selects the cardlet and asks for the identifier directly. If the card
 * refuses, it fetches a 16-byte token, signs it together with the code group through TokenSigner
 * and sends a TLV command with the signature instead. Either final response carries tag 0x01 with
 * the identifier and tag 0x02 with the flags.
 */
package com.obrorix.transit;

import com.obrorix.card.AbstractCard;
import com.obrorix.card.MobileCard;
import com.obrorix.diagnostics.CardUtils;
import com.obrorix.diagnostics.LoggerFactory;
import com.obrorix.jbadger.Tlv;
import com.obrorix.secu.TokenSigner;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

public class LoyaltyAveCardFactory {
	private static final Logger logger = LoggerFactory.getLogger(LoyaltyAveCardFactory.class.getName());
	
	// SELECT by AID of the cardlet, F0 4C 4F 59 41 4C 54 59 ("LOYALTY")
	private static byte[] selectCardletCommand = new byte[] {0x00, (byte)0xA4, 0x04, 0x00, 0x08,
		(byte)0xF0, 0x4C, 0x4F, 0x59, 0x41, 0x4C, 0x54, 0x59, 0x00};
	private static byte[] getTokenCommand = new byte[] {(byte)0x80, 0x12, 0x00, 0x00, 0x10};
	private static byte[] getIdentifierCommand = new byte[] {(byte)0x80, 0x10, 0x00, 0x00, 0x00};
	private static byte[] signTemplate = new byte[] {(byte)0x80, 0x14, 0x00, 0x00};
	
	public static AbstractCard createLoyaltyCard(Card card, String codeGroup, String tagId){
		MobileCard result = null;
		
		// Filled by readCardletId in the order credentials set, NFC enabled, synced; the entries
		// are null when the card gives no usable flags.
		Boolean[] flags = new Boolean[3];
		String cardletId = readCardletId(card, flags, codeGroup, tagId);
		
		if(cardletId != null){
			result = new MobileCard(cardletId);
			result.setCredentialsSet(flags[0]);
			result.setNfcEnabled(flags[1]);
			result.setSynced(flags[2]);
		}
		return result;
	}

	private static String readCardletId(Card card, Boolean[] flags, String codeGroupToSign, String tagId){
		String result = null;
		
		try{
			CardChannel chnl = card.getBasicChannel();
			
			ResponseAPDU rsp = chnl.transmit(new CommandAPDU(selectCardletCommand));
			if(rsp.getSW1() != 0x90){
				logger.log(Level.FINE, "Unable to select LoyaltyAve cardlet: {0} {1}",
						new Object[]{Integer.valueOf(rsp.getSW1()), Integer.valueOf(rsp.getSW2())});
				return null;
			}
			logger.log(Level.INFO, "Cardlet LoyaltyAve");
			
			rsp = chnl.transmit(new CommandAPDU(getIdentifierCommand));
			if(rsp == null || rsp.getSW1() != 0x90){
				logger.log(Level.FINE, "Get identifier response {0}", rsp == null ? "NULL" : CardUtils.bytesToHex(rsp.getBytes()));
				
				String codeGroup = codeGroupToSign;
				byte[] tag = null;
				if(tagId != null)
					tag = tagId.getBytes();					
				logger.log(Level.FINE, "Codegroup to sign: {0}", codeGroup);
				logger.log(Level.FINE, "Tag ID {0}", tagId);
				
				// Without a code group the default name is signed and any tag ID is dropped, and
				// cmd[7] later reports this with 0.
				boolean cgIsNull = codeGroup == null;
				if(cgIsNull){
					codeGroup = "APPLET_BADGER";
					tag = null;
				}
				
				rsp = chnl.transmit(new CommandAPDU(getTokenCommand));
				// An accepted token answer is 16 data bytes plus the two status bytes.
				if(rsp != null && rsp.getSW1() == 0x90 && rsp.getBytes().length == 18){
					logger.log(Level.FINE, "Token {0}", CardUtils.bytesToHex(rsp.getBytes()));
					
					// The signed buffer holds the code group from offset 0 and the token at
					// offsets 32 to 47, with zeros elsewhere.
					byte[] data = new byte[48];
					Arrays.fill(data, (byte)0);
					System.arraycopy(codeGroup.getBytes(), 0, data, 0, codeGroup.getBytes().length);
					System.arraycopy(rsp.getBytes(), 0, data, 32, 16);
					
					byte[] signature = TokenSigner.sign(data);
					
					// Sizes the command as header plus code group TLV (10 + n), a signature TLV
					// taken as 16 bytes (2 + 16), one Le byte and an optional tag TLV; for the
					// 13-byte default group and no tag that is 10 + 13 + 2 + 16 + 1 = 42.
					int commandLen = 10 + codeGroup.getBytes().length + 2 + 16 + 1
							+ (tag != null ? tag.length + 2 : 0);
					
					byte[] cmd = Arrays.copyOf(signTemplate, commandLen);
					// Lc excludes the four header bytes, the Lc byte itself and the trailing Le,
					// so a 42-byte command gets 36.
					cmd[4] = (byte) (cmd.length - 6);
					cmd[5] = (byte)0x10; // code group presence tag
					cmd[6] = (byte)0x01; // its length is fixed as 1
					
					cmd[7] = (byte)(cgIsNull ? 0 : 1); // 0 if no code group was given, else 1
					
					cmd[8] = (byte)0x11; // code group tag
					cmd[9] = (byte)codeGroup.getBytes().length; // code group length
					System.arraycopy(data, 0, cmd, 10, codeGroup.getBytes().length);
					int offset = 10 + codeGroup.getBytes().length;
					if(signature != null){
						cmd[offset++] = (byte)0x12; // signature tag
						cmd[offset++] = (byte)signature.length;
						System.arraycopy(signature, 0, cmd, offset, signature.length);
						offset += signature.length;
					}
					if(tag != null){
						cmd[offset++] = (byte)0x13;
						cmd[offset++] = (byte)tag.length;
						System.arraycopy(tag, 0, cmd, offset, tag.length);
						offset += tag.length;
					}
					
					cmd[offset] = (byte)0x50; // Le
					
					logger.log(Level.FINE, "Command {0}", CardUtils.bytesToHex(cmd));
					
					rsp = chnl.transmit(new CommandAPDU(cmd));
				} else {
					rsp = null;
				}
			}
			
			if(rsp == null || rsp.getSW1() != 0x90){
				logger.log(Level.FINE, "Get identifier final response {0}", rsp == null ? "NULL" : CardUtils.bytesToHex(rsp.getBytes()));
				return null;
			}
			
			String raw = CardUtils.bytesToHex(Tlv.findTag(rsp.getBytes(), (byte)0x01));
			String val = CardUtils.bytesToHex(Tlv.findTag(rsp.getBytes(), (byte)0x02));
			
			// Fewer than three hex-coded bytes, or a leading FF, means the flags are unknown.
			if(val == null || val.length() < 6 || val.startsWith("FF")){
				flags[0] = null;
				flags[1] = null;
				flags[2] = null;
			} else{
				// i << 1 steps over hex pairs at offsets 0, 2 and 4; any byte other than 00 counts
				// as true.
				for(int i = 0; i < 3; i++)
					flags[i] = !"00".equals(val.substring(i << 1, (i << 1) + 2));
			}
			
			logger.log(Level.FINE, "", raw);
			logger.log(Level.FINE, "Optins: {0}", val);
			
			// Trailing F nibbles are stripped and the result right-padded with 0 to 26 characters,
			// so 1234FF becomes 1234 followed by 22 zeros.
			if(raw != null){
				// clean up
				while(raw.endsWith("F"))
					raw = raw.substring(0, raw.length() - 1);
				while(raw.length() < 26)
					raw = raw + "0";
				
				result = raw;
			}
		} catch(CardException ex){
			logger.log(Level.FINE, "GetCardletID", ex);
		}
		
		return result;
	}
}
