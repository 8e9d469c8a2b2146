/*
 * Configures CardReader for another reader model: alternate target order, exclusive mode, name SCL
 * and disconnection after each read.
 */
package com.obrorix.reader2;

import com.obrorix.diagnostics.LoggerFactory;

import javax.smartcardio.CardTerminal;

public final class SclReader extends CardReader {

  static {
    LoggerFactory.getLogger(CardReader.class.getName());
  }

  public SclReader(CardTerminal terminal) {
    super(terminal);
    setAlternateProtocol(true);
    setExclusiveMode(true);
    setReaderName("SCL");
    disconnectAfterRead = true;
  }

}
