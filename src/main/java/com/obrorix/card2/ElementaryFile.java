/*
 * Selects an elementary file over the card channel, reads as many records as the select reported
 * and keeps the resulting bytes; the private constructor leaves read as the only factory.
 */
package com.obrorix.card2;

import com.obrorix.diagnostics.LoggerFactory;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.smartcardio.CardChannel;

/**
 * An elementary file selected and read from the card.
 */
public class ElementaryFile extends CalypsoCommands {
	
	private static final Logger logger = LoggerFactory.getLogger(ElementaryFile.class.getName());

	private byte[] data = null;
	
	private ElementaryFile(byte[] bytes) {
		this.data = bytes;
	}
	
	public static ElementaryFile read(byte[] selectCmd, CardChannel channel) {
		ElementaryFile file = null;
		int recordsReturned=-1;

		
		// A negative count means the select failed; null is also returned when readRecords gives
		// null or no bytes.
		if ((recordsReturned=CalypsoCommands.selectFile(selectCmd, (byte) 2, (byte) 12, channel)) >= 0) {
			byte[] ra;
			if ((ra=readRecords((byte) recordsReturned, channel)) != null && ra.length >0) {
				file = new ElementaryFile(ra);
			}
		}
		else {
			logger.log(Level.INFO, "Unable to select EF file");
		}
		
		return file;
	}


	
	public final byte[] getData() {
		return data;
	}


}
