package com.obrorix.diagnostics;

import java.nio.ByteBuffer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

/**
 * Logging wrapper for smart card APDU communications.
 * 
 */
public class CardChannelLogger extends CardChannel {

	private static final Logger log = LoggerFactory.getLogger(CardChannelLogger.class.getName());
	private final CardChannel channel;

	public CardChannelLogger(CardChannel channel) {
		this.channel = channel;
	}

	@Override
	public Card getCard() {
		return channel.getCard();
	}

	@Override
	public int getChannelNumber() {
		return channel.getChannelNumber();
	}

	@Override
	public ResponseAPDU transmit(CommandAPDU apdu) throws CardException {
		// The exchange is logged only after transmit returns, so a command that throws
		// CardException leaves no log line.
		ResponseAPDU responseAPDU = channel.transmit(apdu);
		log.log(Level.FINER, ">> {0}", CardUtils.bytesToHex(apdu.getBytes()));
		log.log(Level.FINER, "<< {0}", CardUtils.bytesToHex(responseAPDU.getBytes()));
		return responseAPDU;
	}

	@Override
	public int transmit(ByteBuffer commandBB, ByteBuffer responseBB) throws CardException {
		// Views taken before the exchange moves the positions; unlike array(), they also read
		// direct buffers and a read-only command.
		ByteBuffer command = commandBB.duplicate();
		ByteBuffer response = responseBB.duplicate();
		int length = channel.transmit(commandBB, responseBB);

		byte[] byteArray = new byte[command.remaining()];
		command.get(byteArray);
		byte[] responseByteArray = new byte[length];
		response.get(responseByteArray);

		log.log(Level.FINER, ">> {0}", CardUtils.bytesToHex(byteArray));
		// Only the length bytes written to the response are logged.
		log.log(Level.FINER, "<< {0}", CardUtils.bytesToHex(responseByteArray));

		return length;
	}

	@Override
	public void close() throws CardException {
		channel.close();
	}
};
