/*
 * ProxNRoll-based reader named CRZW, in alternate-protocol exclusive mode, whose LED, buzzer and
 * configuration calls do nothing and always report success.
 */
package com.obrorix.reader2;

import javax.smartcardio.CardTerminal;

public final class CrzwReader extends ProxNRollReader {

    public CrzwReader(CardTerminal terminal) {
        super(terminal);
        setAlternateProtocol(true);
        setExclusiveMode(true);
        setReaderName("CRZW");

    }

    @Override
    public final boolean setLeds(byte[] leds) {
        return true;
    }

    @Override
    public final boolean setBuzzer(int buzzer) {
        return true;
    }

    @Override
    protected final boolean applyConfig() {
        return true;
    }
}
