package com.obrorix.reader2;

import javax.smartcardio.CardTerminal;
import javax.smartcardio.CommandAPDU;

public final class AcsReader extends CardReader {

    public AcsReader(CardTerminal terminal) {
        super(terminal);
        setReaderName("ACS");
        setAlternateProtocol(true);
        setExclusiveMode(true);
    }

    /**
     * A length outside 1..3594 becomes 4. A length above 256 goes out as an extended Le, so 300
     * is asked for in full. The inherited template is left unchanged.
     */
    @Override
    protected final CommandAPDU buildCommand(byte block, int length) {
        length = length > 0 && length < 3595 ? length : 4;
        return new CommandAPDU(readCommand[0], readCommand[1], readCommand[2], block, length);
    }
}
