/*
 * Tests the reader classes against TestReaders terminals. It covers the model ReaderFactory picks
 * from a terminal name, the UID checks, UID and block reads through scripted cards, and the
 * one-time Windows setup of Omnikey and Prox'N'Roll readers, along with the ElementaryFile and Tlv
 * helpers. Cards come from temporary card files whose first line is the ATR and whose other lines
 * pair a command with its answer. Every terminal is unplugged after each test.
 */
package com.obrorix.reader2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.obrorix.RecordingPage;
import com.obrorix.TestReaders;
import com.obrorix.card2.ElementaryFile;
import com.obrorix.jbadger.Tlv;
import com.obrorix.reader.ReaderFactory;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.prefs.Preferences;

import javax.smartcardio.Card;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import standin.VirtualCard;

/** Jobs 3, 16, 19, 27 and 28, and the UID and TLV rules the card reads rest on. */
class ReadersTest {

    /**
     * Uppercase, to match the hex written in the card scripts.
     */
    private static final HexFormat hex = HexFormat.of().withUpperCase();

    @AfterEach
    void unplug() {
        TestReaders.unplugAll();
    }

    /** A card answering from the given lines (ATR first), connected on a reader of that name. */
    private static Card card(String reader, String... lines) throws Exception {
        Path file = Files.createTempFile("card", ".card");
        Files.write(file, List.of(lines));
        TestReaders.Terminal terminal = TestReaders.plug(reader);
        terminal.card = new VirtualCard(file);
        // "*" accepts any protocol; the card has to be set first, or connect throws
        // CardNotPresentException.
        return terminal.connect("*");
    }

    /**
     * Each row gives a terminal name, the class chosen for it, its short name, and the
     * alternate-protocol and exclusive-mode flags. For example, both the 5127 and the 5427 names
     * give a BleReader named 5127.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
        "SpringCard Prox'N'Roll 00 00|ProxNRollReader|PnR|true|true",
        "SpringCard CrazyWriter Contactless 0|CrzwReader|CRZW|true|true",
        "OMNIKEY CardMan 5x21-CL 0|OmnikeyReader|HID|true|true",
        "OMNIKEY CardMan 5x21 00 00|CardReader|HIDc|false|true",
        "SCM Microsystems Inc. SCL011G Contactless Reader 0|SclReader|SCL|true|true",
        "Identiv CLOUD 4700 F Contactless Reader 0|IdentiveCloud4700Reader|4700|true|true",
        "Identiv CLOUD 4700 F Smart Card Reader 0|IdentiveCloud4700Reader|4700c|false|true",
        "Identiv uTrust 3700 F CL Reader 0|Reader3700|3700|true|true",
        "HID OMNIKEY 5127 CK 0|BleReader|5127|true|true",
        "HID OMNIKEY 5427 CK 01 00|BleReader|5127|true|true",
        "VASCO DP905 0|CardReader|V905|false|true",
        "Neowave Weneo NFC Reader 0|CardReader|WEN|true|true",
        "ASK LoGO 0|CardReader|ASK|true|true",
        "ACS ACR1255U-J1 PICC 0|AcsReader|ACR1255U|true|true",
        "ACS ACR1252 1S CL Reader PICC 0|AcsReader|ACR1252|true|true",
        "ACS ACR122U PICC Interface 0|CardReader|ACS|true|false",
        "SCM Microsystems SCL3711 reader 0|CardReader|3711|true|false",
        "Inside Contactless USB reader 0|AccReader|ACC|true|true",
        "Generic Contactless Reader 0|CardReader|UKN|true|false",
        "Generic Smart Card Reader 0|CardReader|UKN|false|false"})
    void readerModelFromItsName(String name, String type, String readerName, boolean alternate, boolean exclusive) {
        // Plugged first so that a terminal of that name exists when the factory looks for it.
        TestReaders.plug(name);
        CardReader reader = ReaderFactory.getReader(name);
        assertEquals(type, reader.getClass().getSimpleName());
        assertEquals(readerName, reader.getReaderName());
        assertEquals(alternate, reader.isAlternateProtocol());
        assertEquals(exclusive, reader.isExclusiveMode());
    }

    @Test
    void uidValidation() {
        CardReader reader = new CardReader(TestReaders.plug("Generic Reader 0"));
        assertEquals("04A1B2C3D4E5F6", reader.validateUid("04A1B2C3D4E5F6"));
        // Each rejected value is used as the failure message: two leading zero bytes, all zeros,
        // all F, only 8 digits, 16 digits ending in zeros, and null.
        for (String wrong : new String[] {"0000A1B2C3D4E5", "00000000000000", "FFFFFFFFFFFFFF", "04A1B2C3", "04A1B2C300000000", null}) {
            assertNull(reader.validateUid(wrong), wrong);
        }
        // A BleReader accepts the 16-digit UID that ends in 00 and rejects the same UID ending in
        // 01.
        BleReader ble = new BleReader(TestReaders.plug("HID OMNIKEY 5127 CK 0"));
        assertEquals("04A1B2C3D4E5F600", ble.validateUid("04A1B2C3D4E5F600"));
        assertNull(ble.validateUid("04A1B2C3D4E5F601"));
    }

    @Test
    void proxNRollReadsPixPicopassUidAndRetriesBlocks() throws Exception {
        Card card = card("SpringCard Prox'N'Roll 00 00", "3B8F8101804F0CA0000003060300030000000069",
                "FFCAF10000 07FFB79000", "FFCAF00000 A1B2C3D4E5F6A7B89000", "FFCA000000 112233449000");
        ProxNRollReader reader = new ProxNRollReader(TestReaders.plug("SpringCard Prox'N'Roll 00 00"));
        // readPixInfo's result feeds readUid, and the UID is the second answer's data without its
        // 9000 status word.
        assertEquals("A1B2C3D4E5F6A7B8", reader.readUid(card, reader.readPixInfo(card, card.getBasicChannel())));
        // The counter is held in an array so that the anonymous subclass can increment it.
        int[] tries = {0};
        // The card file holds only an ATR. The overridden answer returns 6F00 to the first two
        // commands and "1234" followed by 9000 to the third.
        TestReaders.plug("SpringCard Prox'N'Roll 00 00").card = new VirtualCard(Files.writeString(Files.createTempFile("card", ".card"),
                "3B00\n")) {
            @Override
            public byte[] answer(byte[] command) {
                return ++tries[0] < 3 ? new byte[] {0x6F, 0} : hex.parseHex("313233349000");
            }
        };
        card = TestReaders.plug("SpringCard Prox'N'Roll 00 00").connect("*");
        assertArrayEquals("1234".getBytes(), reader.readCommandLength(card, (byte) 6, 4));
        // Three tries means readCommandLength retried after both failed answers and stopped at the
        // first good one.
        assertEquals(3, tries[0]);
    }

    @Test
    void identive4700ReadsThePicopassUidAndCardDetails() throws Exception {
        Card card = card("Identiv CLOUD 4700 F Contactless Reader 0", "3B8F8101804F0CA0000003060300030000000069",
                "FFCA000000 112233449000", "FFCC00000193 00A1A2A3A4A5A612E00000009000",
                "FFCC000001DA00 0045041122AABB9000");
        IdentiveCloud4700Reader reader = new IdentiveCloud4700Reader(TestReaders.plug("Identiv CLOUD 4700 F Contactless Reader 0"));
        // The map holds the B_PRIME flag as true and the UID as the last four data bytes of the
        // third answer.
        java.util.Map details = reader.readPixInfo(card, card.getBasicChannel());
        assertEquals(Boolean.TRUE, details.get("4700_B_PRIME"));
        assertArrayEquals(hex.parseHex("1122AABB"), (byte[]) details.get("4700_UID"));
        // An empty details map still gives an eight-byte UID, taken from the second answer.
        assertEquals("A1A2A3A4A5A612E0", reader.readUid(card, new HashMap()));
    }

    @Test
    void insideAccOmnikeyAndAcsReads() throws Exception {
        // The script has no command lines, so the seven-byte UID comes from the last seven bytes
        // of the ATR.
        Card card = card("Inside Contactless USB reader 0", "3B8880010011223344556677");
        assertEquals("11223344556677", new AccReader(TestReaders.plug("Inside Contactless USB reader 0")).readUid(card, new HashMap()));

        card = card("OMNIKEY CardMan 5x21-CL 0", "3B00", "FFA000050A0100000000640C06455600 BD081122334455667788AAAA9000");
        OmnikeyReader omnikey = new OmnikeyReader(TestReaders.plug("OMNIKEY CardMan 5x21-CL 0"));
        // One command for block 6; the result is eight bytes from inside the answer.
        assertArrayEquals(hex.parseHex("1122334455667788"), omnikey.readCommand(card, (byte) 6));

        card = card("ACS ACR1252 1S CL Reader PICC 0", "3B00", "FFB0000404 AABBCCDD9000", "FFB00005000104 112233449000");
        AcsReader acs = new AcsReader(TestReaders.plug("ACS ACR1252 1S CL Reader PICC 0"));
        // A length of 4 is matched by the first scripted command.
        assertArrayEquals(hex.parseHex("AABBCCDD"), acs.readCommandLength(card, (byte) 4, 4));
        // more than 255 bytes are asked for with an extended length
        assertArrayEquals(hex.parseHex("11223344"), acs.readCommandLength(card, (byte) 5, 260));
    }

    @Test
    void omnikeyRegistrySetUpOnWindowsOnceKeptInThePreferences() throws Exception {
        Preferences prefs = Preferences.userNodeForPackage(OmnikeyReader.class);
        // Removed so the test starts with nothing saved.
        prefs.remove("omnikeyProtocols");
        Path log = Path.of("target/reg.log");
        Files.deleteIfExists(log);
        new OmnikeyReader(TestReaders.plug("OMNIKEY CardMan 5x21-CL 0")).loadSettings();
        // On the real OS nothing is saved, even after half a second.
        Thread.sleep(500);
        assertEquals(0, prefs.getInt("omnikeyProtocols", 0));
        try {
            RecordingPage.os("Windows 10");
            new OmnikeyReader(TestReaders.plug("OMNIKEY CardMan 5x21-CL 0")).loadSettings();
            // Polls for up to 5 s (50 × 100 ms), because the setup finishes after loadSettings
            // returns.
            for (int i = 0; i < 50 && prefs.getInt("omnikeyProtocols", 0) == 0; i++) {
                Thread.sleep(100);
            }
            assertEquals(1, prefs.getInt("omnikeyProtocols", 0));
            new OmnikeyReader(TestReaders.plug("OMNIKEY CardMan 5x21-CL 0")).loadSettings();
            Thread.sleep(500);
            // The third load, with the preference already at 1, adds no registry commands: the log
            // still holds one query and one add.
            assertEquals(List.of(
                    "query HKEY_LOCAL_MACHINE\\SYSTEM\\CurrentControlSet\\Control\\CardMan\\RFID\\ /v CardSearch",
                    "add HKEY_LOCAL_MACHINE\\SYSTEM\\CurrentControlSet\\Control\\CardMan\\RFID /v CardSearch /t REG_BINARY /d 020103040506"),
                    Files.readAllLines(log));
        } finally {
            RecordingPage.os(null);
        }
    }

    @Test
    void proxNRollBuzzerAndLedsSetUpOnWindowsAndLedsOnEachStatusChange() throws Exception {
        TestReaders.Terminal terminal = TestReaders.plug("SpringCard Prox'N'Roll 00 00");
        // Cleared so that loadSettings acts as on a first run.
        Preferences.userNodeForPackage(ProxNRollReader.class).clear();
        ProxNRollReader reader = new ProxNRollReader(terminal);
        reader.loadSettings();
        // Off Windows, loadSettings sends no control command.
        assertEquals(List.of(), terminal.controls);
        try {
            RecordingPage.os("Windows 10");
            reader.loadSettings();
        } finally {
            RecordingPage.os(null);
        }
        reader.signalStatus(1);
        reader.signalStatus(1);
        reader.signalStatus(0);
        // The Windows setup plus three status calls, the second repeating the first, yield four
        // control commands in total, all with the same code.
        assertEquals(List.of("312000:581C0000", "312000:581E000000", "312000:581E010100", "312000:581E000000"),
                terminal.controls);
    }

    @Test
    void elementaryFileSelectedAndItsRecordsRead() throws Exception {
        Card card = card("Generic Reader 0", "3B00", "00A4020C022001 9000", "00B2010400 0A0B9000", "00B2020400 0C0D9000");
        byte[] select = hex.parseHex("00A40200022001");
        // The result is the data of records 1 and 2 joined: 0A0B then 0C0D.
        assertArrayEquals(hex.parseHex("0A0B0C0D"), ElementaryFile.read(select, card.getBasicChannel()).getData());
        // Another file id gives null.
        assertNull(ElementaryFile.read(hex.parseHex("00A40200022002"), card.getBasicChannel()));
    }

    @Test
    void tlvLookup() {
        // BER-TLV data: tag 84, the two-byte tag BF0C holding C7 01 01, tag 50 with the long-form
        // length 81 02 and value CCDD, then 90 with length 00.
        byte[] data = hex.parseHex("8401AABF0C03C70101" + "5081" + "02CCDD" + "9000");
        assertArrayEquals(hex.parseHex("C70101"), Tlv.findTag(data, new byte[] {(byte) 0xBF, 0x0C}));
        assertArrayEquals(hex.parseHex("CCDD"), Tlv.findTag(data, (byte) 0x50));
        // A tag with length 00 gives an empty array, not null.
        assertArrayEquals(new byte[0], Tlv.findTag(data, (byte) 0x90));
        // C7 occurs only inside BF0C, and the lookup doesn't find it there.
        assertNull(Tlv.findTag(data, (byte) 0xC7));
        // A length of 5 with only two value bytes present gives null.
        assertNull(Tlv.findTag(hex.parseHex("5005CCDD"), (byte) 0x50));
        assertNull(Tlv.findTag(null, (byte) 0x50));
    }
}
