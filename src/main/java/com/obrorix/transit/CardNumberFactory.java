package com.obrorix.transit;

import com.obrorix.card.AbstractCard;
import com.obrorix.card.CalypsoCredential;
import com.obrorix.card.PicopassCard;
import com.obrorix.diagnostics.LoggerFactory;
import com.obrorix.reader.PixInfo;
import com.obrorix.reader2.CardReader;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.smartcardio.Card;

/**
 * Creates cards that are automatically identified by card numbers: <br>
 * - 16 digit number <br>
 * - 14 digit number - also reads the block content of the card<br>
 * 
 */
public class CardNumberFactory {
	private static final Logger logger = LoggerFactory.getLogger(CardNumberFactory.class.getName());

	/**
	 * Create a Picopass card, if card number is of length 16.
	 * Also reads the blocks 6,7 and passes the number read from them to the card.
	 * 
	 * @see {@link com.obrorix.card.PicopassCard}
	 * 
	 * @param reader the card reader device
	 * @param card the connected card
	 * @param cardNumber the card number
	 * @param values the map with additional values
	 * @return the card, or null
	 */
	public static AbstractCard createSixteenDigitCard(CardReader reader, Card card, 
		String cardNumber, Map<String, Object> values) {
		
		AbstractCard result = null;
		if(cardNumber != null && cardNumber.length() == 16){
			
			String computedCardNumber = readCardNumber(reader, card);
			result = new PicopassCard(cardNumber, computedCardNumber);
			((PicopassCard)result).setAccessor((PixInfo)values.get("pix"));
		}
		return result;
	}
	
	/**
	 * Create a card with 14 digits of card number, with '00' appended so the long ID code is 16. The card number
	 * read from blocks 4-7 (or 12-15 if that fails) is passed to the card as well.
	 * 
	 * @see {@link com.obrorix.card.CalypsoCredential}.
	 * 
	 * @param reader the reader instance
	 * @param card the connected card
	 * @param cardNumber card number self-determined
	 * @param values map with additional reader values
	 * @return the card, or null
	 */
	public static AbstractCard createFourteenDigitCard(CardReader reader, Card card, 
		String cardNumber, Map<String, Object> values) {
		
		AbstractCard result = null;
		if(cardNumber != null && cardNumber.length() == 14){
			String cn = cardNumber + "00";
			
			String computedCardNumber = readCardNumberBlocks(reader, card);
			result = new CalypsoCredential(cn, computedCardNumber);
			((CalypsoCredential)result).setAccessor((PixInfo)values.get("pix"));
		}
		return result;
	}
	
	
	private static String readCardNumber(CardReader reader, Card card) {
		byte[] data = null;
		long number = 0;
		String result = null;
		
		data = reader.readCommand(card, (byte)6);
		byte[] data1 = null;
		data1 = reader.readCommand(card, (byte)7);
		
		if (data != null & data1 != null) {// read the number as digit-only
			try {
				number = parseDecimalBlock(data, 0);
				number = parseDecimalBlock(data1, number);
				
				result = Long.toString(number);
			} catch (Exception ex) {
				logger.log(Level.FINE, "Error reading card number: {0}", ex.getMessage());
			}
		}
		return result;
	}

	/**
	 * Read the card number from blocks 4-7, or from blocks 12-15 if that fails.
	 */
	private static String readCardNumberBlocks(CardReader reader, Card card) {
		byte[] data = null;
		String result = null;

		data = reader.readCommandLength(card, (byte) 4, 4);
		byte[] data1 = null;
		data1 = reader.readCommandLength(card, (byte) 5, 4);
		byte[] data2 = null;
		data2 = reader.readCommandLength(card, (byte) 6, 4);
		byte[] data3 = null;
		data3 = reader.readCommandLength(card, (byte) 7, 4);

		byte[] data4 = null;
		data4 = reader.readCommandLength(card, (byte) 12, 4);
		byte[] data5 = null;
		data5 = reader.readCommandLength(card, (byte) 13, 4);
		byte[] data6 = null;
		data6 = reader.readCommandLength(card, (byte) 14, 4);
		byte[] data7 = null;
		data7 = reader.readCommandLength(card, (byte) 15, 4);

		/*
		 * The card number is spread across multiple blocks. So start with block
		 * 4 and combine them in order.
		 */
		if (data != null & data1 != null & data2 != null & data3 != null) {
			try {
				result = null;

				result = appendAlphanumericBlock(data, result);
				result = appendAlphanumericBlock(data1, result);
				result = appendAlphanumericBlock(data2, result);
				result = appendAlphanumericBlock(data3, result);

			} catch (Exception ex) {
				result = null;
				logger.log(Level.FINE, "Error reading card number: {0}", ex.getMessage());
			}
		}

		if (result == null && data4 != null & data5 != null & data6 != null & data7 != null) {
			try {
				result = null;

				result = appendAlphanumericBlock(data4, result);
				result = appendAlphanumericBlock(data5, result);
				result = appendAlphanumericBlock(data6, result);
				result = appendAlphanumericBlock(data7, result);

			} catch (Exception ex2) {
				result = null;
				logger.log(Level.FINE, "Error reading card number: {0}", ex2.getMessage());
			}
		}

		if (result != null && "".equals(result))
			result = null;

		return result;
	}

	private static long parseDecimalBlock(byte[] data, long prevNum) throws Exception {
		long result = prevNum;
		
		for (int i = 0; i < data.length; i++) {
			byte b = data[i];
			if (b >= '0' && b <= '9') {
				result *= 10;
				result = result + (b & 0xF);
			} else if(b != 0 || result > 0){
				throw new Exception("Error in block format");
			}
		}
		return result;
	}

	private static String appendAlphanumericBlock(byte[] data, String prev)
			throws Exception {
		byte b;
		String result = prev != null ? prev : "";
		for (int i = 0; i < data.length; i++) {
			b = data[i];
			if ((b >= '0' && b <= '9') || (b >= 'A' && b <= 'Z') || (b >= 'a' && b <= 'z')) {
				result += (char) b;
			} else if(b != 0 || result.length() > 0){
				throw new Exception("Error in block format");
			}
		}
		return result.toUpperCase();
	}
	
}
