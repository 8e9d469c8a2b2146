/*
 * Acts as a JCA provider with a TerminalFactory type named TestReaders. Its terminals live in a
 * static map: tests plug a terminal by reader-model name and set a VirtualCard on it, and the code
 * under test then finds it through the standard smartcardio listing. Connecting wraps the
 * terminal's card in a TestCard. The basic channel of that TestCard hands each command to
 * VirtualCard.answer, and control commands are recorded on the terminal. All tests share this
 * state, and unplugAll resets both the map and the listing failure.
 */
package com.obrorix;

import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.smartcardio.ATR;
import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardNotPresentException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;
import javax.smartcardio.TerminalFactorySpi;

import standin.VirtualCard;

/**
 * In-process PC/SC for the tests: terminals named after reader models, holding cards that answer
 * from card files. Surefire names it the default terminal factory type.
 */
public final class TestReaders extends Provider {

    /**
     * Insertion order is kept, so list returns terminals in the order they were plugged; every
     * access in this class synchronizes on the map itself.
     */
    static final Map<String, Terminal> terminals = new LinkedHashMap<>();
    /** When set, listing the terminals fails with it. */
    static volatile Exception listFailure;

    static {
        // Registers the provider once, when the class is initialized.
        Security.addProvider(new TestReaders());
    }

    private TestReaders() {
        super("TestReaders", "1.0", "test card readers");
        // Maps the service type to Factory's class name; the JCA creates Factory by reflection
        // through its constructor that takes one Object parameter.
        put("TerminalFactory.TestReaders", Factory.class.getName());
    }

    public static Terminal plug(String name) {
        synchronized (terminals) {
            // Plugging a name again returns the same Terminal, so a test can reach the terminal
            // the code already holds and change its card.
            return terminals.computeIfAbsent(name, Terminal::new);
        }
    }

    public static void unplugAll() {
        synchronized (terminals) {
            terminals.clear();
        }
        // Also clears any listing failure, so the next test lists normally.
        listFailure = null;
    }

    /**
     * Loads a card file by base name from the test resources directory.
     */
    public static VirtualCard card(String name) throws Exception {
        return new VirtualCard(Path.of("src/test/resources/cards", name + ".card"));
    }

    public static class Factory extends TerminalFactorySpi {
        public Factory(Object params) {
        }

        @Override
        protected CardTerminals engineTerminals() {
            return new CardTerminals() {
                @Override
                public List<CardTerminal> list(State state) throws CardException {
                    // Read once into a local so that the check and the throw see the same value.
                    // Only a CardException or an unchecked exception fits here, because any other
                    // failure is cast to RuntimeException.
                    Exception failure = listFailure;
                    if (failure instanceof CardException) {
                        throw (CardException) failure;
                    } else if (failure != null) {
                        throw (RuntimeException) failure;
                    }
                    synchronized (terminals) {
                        // Returns a copy, so callers iterate it without holding the lock; the
                        // state argument doesn't filter anything.
                        return new ArrayList<>(terminals.values());
                    }
                }

                @Override
                public CardTerminal getTerminal(String name) {
                    synchronized (terminals) {
                        // Returns null for a name that was never plugged.
                        return terminals.get(name);
                    }
                }

                @Override
                public boolean waitForChange(long timeout) {
                    // Returns at once and never reports a change, whatever the timeout.
                    return false;
                }
            };
        }
    }

    /** A reader: the card on it, and the control commands it was sent. */
    public static final class Terminal extends CardTerminal {
        private final String name;
        /**
         * Volatile so that reader threads see a card the test thread sets or clears.
         */
        public volatile VirtualCard card;
        /**
         * Entries are "code:bytes" strings, guarded by synchronizing on the list.
         */
        public final List<String> controls = new ArrayList<>();

        Terminal(String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public Card connect(String protocol) throws CardException {
            // Read once so that the check and the TestCard use the same card.
            VirtualCard c = card;
            // A DIRECT connection succeeds with no card; the ATR and channel calls need a card,
            // while control commands don't.
            if (c == null && !"DIRECT".equals(protocol)) {
                throw new CardNotPresentException("No card");
            }
            return new TestCard(this, c);
        }

        @Override
        public boolean isCardPresent() {
            return card != null;
        }

        /**
         * Answers at once with the current state; the timeout is ignored, here and in
         * waitForCardAbsent.
         */
        @Override
        public boolean waitForCardPresent(long timeout) {
            return card != null;
        }

        @Override
        public boolean waitForCardAbsent(long timeout) {
            return card == null;
        }
    }

    static final class TestCard extends Card {
        private final Terminal terminal;
        private final VirtualCard card;

        TestCard(Terminal terminal, VirtualCard card) {
            this.terminal = terminal;
            this.card = card;
        }

        @Override
        public ATR getATR() {
            return new ATR(card.getAtr());
        }

        @Override
        public String getProtocol() {
            // Reports T=1 whatever protocol was asked for at connect.
            return "T=1";
        }

        @Override
        public CardChannel getBasicChannel() {
            return new CardChannel() {
                @Override
                public Card getCard() {
                    return TestCard.this;
                }

                @Override
                public int getChannelNumber() {
                    return 0;
                }

                @Override
                public ResponseAPDU transmit(CommandAPDU command) {
                    // The card's answer is the whole response, including the status word.
                    return new ResponseAPDU(card.answer(command.getBytes()));
                }

                @Override
                public int transmit(ByteBuffer command, ByteBuffer response) {
                    // Consumes the rest of the command buffer; the response buffer needs room for
                    // the whole answer.
                    byte[] cmd = new byte[command.remaining()];
                    command.get(cmd);
                    byte[] rsp = card.answer(cmd);
                    response.put(rsp);
                    return rsp.length;
                }

                @Override
                public void close() {
                }
            };
        }

        @Override
        public CardChannel openLogicalChannel() {
            throw new UnsupportedOperationException();
        }

        @Override
        public void beginExclusive() {
        }

        @Override
        public void endExclusive() {
        }

        @Override
        public byte[] transmitControlCommand(int controlCode, byte[] command) {
            synchronized (terminal.controls) {
                // The code is written in lowercase hex without leading zeros and the bytes in
                // uppercase hex, so code 0x312000 with bytes 58 1C 00 00 is recorded as
                // "312000:581C0000".
                terminal.controls.add(Integer.toHexString(controlCode) + ":" + java.util.HexFormat.of().withUpperCase().formatHex(command));
            }
            return new byte[0];
        }

        @Override
        public void disconnect(boolean reset) {
        }
    }
}
