package com.obrorix.reader2;

import java.util.Arrays;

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
     * A length outside 1..3594 becomes 4. Only the low byte is sent, so 300 goes out as 44. The
     * template is copied so the inherited command stays unchanged.
     */
    @Override
    protected final CommandAPDU buildCommand(byte block, int length) {
        length = length > 0 && length < 3595 ? length : 4;
        byte[] newReadCommand = Arrays.copyOf(readCommand, 5);
        newReadCommand[3] = block;
        newReadCommand[4] = (byte) length;
        return new CommandAPDU(newReadCommand);
    }
}
