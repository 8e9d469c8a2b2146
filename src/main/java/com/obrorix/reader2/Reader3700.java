/*
 * Same behaviour as the 4700 reader, registered under the name 3700.
 */
package com.obrorix.reader2;

import javax.smartcardio.CardTerminal;

public final class Reader3700 extends IdentiveCloud4700Reader {

    public Reader3700(CardTerminal terminal) {
        super(terminal);
        setReaderName("3700");
    }
}
