/*
 * Puts virtual cards on readers that TestReaders plugs into an applet opened with a badgage
 * parameter, and checks the badgage call sent to the page: UID, card number, opt-ins and JSON
 * details, or no call at all. read() drives one pass: plug the reader when needed, wait for its
 * thread, clear the recorded calls, put the card on, wait until the card is sent, refused or
 * reported unreadable, then take it off and wait for its removal. BleDevice answers a secure
 * channel handshake with AES computed in the test. Parameters changed in page.parameters apply to
 * the next card read.
 */
package com.obrorix;

import static com.obrorix.RecordingPage.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obrorix.reader.ReaderFactory;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.VirtualCard;

/** Jobs 5 to 15, 17 and 18: a card put on a reader reaches the page, or does not. */
class CardsTest {

    static final String PROX_N_ROLL = "SpringCard Prox'N'Roll 00 00";
    private RecordingPage page;

    @BeforeEach
    void open() throws Exception {
        page = new RecordingPage("badgageUrl=http://shop/badge").open();
        // 1 << 22 is 4194304 characters, so log lines of earlier reads are not cut before the
        // tests search page.log().
        CardReaderApplet.maxLogLength = 1 << 22;
    }

    @AfterEach
    void close() {
        page.close();
    }

    /** Puts the card on the reader and takes it off: what reached the page's badgage, or null. */
    private String read(String reader, VirtualCard card) {
        // A reader's first use plugs it and refreshes at once instead of waiting for the periodic
        // rescan.
        if (!TestReaders.terminals.containsKey(reader)) {
            TestReaders.plug(reader);
            page.applet.cardReader.refresh();
        }
        // a card put on before the reader waits for one again waits to be taken off
        page.awaitReader(ReaderFactory.getReader(reader).getReaderName());
        // Here plug is used to get the reader's terminal, on which cards are put and taken off.
        TestReaders.Terminal terminal = TestReaders.plug(reader);
        // Reader threads add to calls, so clearing it takes the same lock.
        synchronized (page.calls) {
            page.calls.clear();
        }
        // split with -1 keeps a trailing empty part, so n earlier removals give n + 1 parts; for
        // example two removals give 3, and the wait below needs a larger count.
        int removed = page.log().split("Card removed", -1).length;
        terminal.card = card;
        // A read ends with a badgage call, a reader state 3 call or the unreadable log line;
        // anything else fails as card not read.
        waitFor(() -> page.count("badgage") + page.count("cardReaderState[3]") > 0
                || page.log().contains("Unable to read the card / NFC mobile"), "card not read");
        terminal.card = null;
        waitFor(() -> page.log().split("Card removed", -1).length > removed, "card not removed");
        // null only when no badgage call was made during this pass.
        return page.count("badgage") > 0 ? page.await("badgage") : null;
    }

    private String read(String reader, String card) throws Exception {
        return read(reader, TestReaders.card(card));
    }

    @Test
    void plainCardIsAnAuthCardWithItsPix() throws Exception {
        String sent = read(PROX_N_ROLL, "uid10");
        // The 10-byte UID is sent as 20 hex digits, with no card number.
        assertTrue(sent.startsWith("badgage[http://shop/badge, 0102030405060708090A, null, null, JAPPLET"), sent);
        assertTrue(page.log().contains("Cless card connected:\n\tUID: 0102030405060708090A\n\tPix: Mifare Classic 1K (ISO 14443 A 3 or 4)"), page.log());
        assertTrue(page.count("cardReaderState[1]") > 0);
    }

    @Test
    void sixteenDigitUidIsAPicopassCard() throws Exception {
        String sent = read(PROX_N_ROLL, new VirtualCard(Path.of("stubs/cards/picopass.card")));
        assertTrue(sent.startsWith("badgage[http://shop/badge, A1B2C3D4E5F6A7B8, 123456789012, null,"), sent);
        assertTrue(sent.endsWith("{\"chipType\":\"PICOPASS\"}]"), sent);
    }

    @Test
    void fourteenDigitUidTakesItsNumberFromBlocks4To7Else12To15() throws Exception {
        // uid14 takes its number from blocks 4 to 7; uid14-high has none there and takes it from
        // blocks 12 to 15.
        assertTrue(read(PROX_N_ROLL, "uid14").startsWith("badgage[http://shop/badge, 0411223344556600, AB12CD34EF56GH78,"));
        assertTrue(read(PROX_N_ROLL, "uid14-high").startsWith("badgage[http://shop/badge, 0411223344556600, ZZ01YY02XX03WW04,"));
    }

    @Test
    void fourByteMifareClassicOnlyWithShortUids() throws Exception {
        assertNull(read(PROX_N_ROLL, "mifare4"));
        page.parameters.put("shortUids", "true");
        String sent = read(PROX_N_ROLL, "mifare4");
        // The 4-byte UID 04A1B2C3 is sent padded with zeros to 8 bytes, 04A1B2C300000000.
        assertTrue(sent.startsWith("badgage[http://shop/badge, 04A1B2C300000000, null,"), sent);
        assertTrue(sent.endsWith("{\"chipType\":\"MIFARE_CLASSIC\"}]"), sent);
    }

    @Test
    void calypsoSerialFromTheFciElseTheCardDetailsElseThePix() throws Exception {
        assertTrue(read(PROX_N_ROLL, "calypso").startsWith("badgage[http://shop/badge, 1122334455667788, null,"));
        // The Calypso card also reaches the page in an error call carrying its longer uid.
        assertTrue(page.await("error[").contains("Calypso card, uid=1A2B3C4D1122334455667788"));
        assertTrue(read(PROX_N_ROLL, "calypso-fci").startsWith("badgage[http://shop/badge, 1122334455667788, null,"));
        // On this reader the card gives the INNOVATRON chip type and a 4-byte serial, padded with
        // zeros to 8 bytes as well.
        String sent = read("Identiv CLOUD 4700 F Contactless Reader 0", "calypso-bprime");
        assertTrue(sent.startsWith("badgage[http://shop/badge, 1122AABB00000000, null,"), sent);
        assertTrue(sent.contains("\"chipType\":\"INNOVATRON\""), sent);
        assertTrue(read("ACS ACR122U PICC Interface 00 00", "calypso-pix").startsWith("badgage[http://shop/badge, 1A2B3C4D00000000, null,"));
    }

    @Test
    void loyaltyMobileSendsItsOptInsAndSignsTheCodeGroupAndTag() throws Exception {
        page.parameters.put("codeGroup", "SHOP1");
        page.parameters.put("tagID", "TAG9");
        String sent = read(PROX_N_ROLL, "loyalty");
        // The opt-ins follow the number as true, false and true, and they are sent whether or not
        // codeGroup is given.
        assertTrue(sent.startsWith("badgage[http://shop/badge, 0123456789ABCDEF0123000000, null, true,false,true,"), sent);
        page.parameters.remove("codeGroup");
        assertTrue(read(PROX_N_ROLL, "loyalty").contains("0123456789ABCDEF0123000000, null, true,false,true,"));
    }

    @Test
    void retailApiMobileGivesTheIdentifierOfTheFirstRetailerThatAnswers() throws Exception {
        page.parameters.put("retailerIDs", "R1,R2");
        String sent = read(PROX_N_ROLL, "retail");
        // The UID is 4 bytes padded to 8; the identifier read from the first answering retailer
        // shows in the log.
        assertTrue(sent.startsWith("badgage[http://shop/badge, 08D4E5F600000000, null, null,"), sent);
        assertTrue(sent.contains("\"systemType\":\"RETAILAPI\""), sent);
        assertTrue(page.log().contains("MeHolder ID: ID-42"));
        page.parameters.remove("retailerIDs");
        // Without retailerIDs the code group alone is asked for, which gives another identifier.
        page.parameters.put("codeGroup", "SHOP1");
        read(PROX_N_ROLL, "retail");
        assertTrue(page.log().contains("MeHolder ID: ID-7"));
    }

    @Test
    void pixTargetComesFirstOnReadersWithoutTheAlternateProtocol() throws Exception {
        // On this reader the PIX target is tried first; a card without a known PIX falls back to
        // the contactless card.
        assertTrue(read("Generic Reader 00 00", "uid10").startsWith("badgage[http://shop/badge, 0102030405060708090A, null, null,"));
        assertTrue(page.log().contains("PIX target connected:\n\tUID: 0102030405060708090A\n\tFamily: Mifare Classic 1K\n\tStandard: ISO 14443 A 3 or 4"), page.log());
        read("Generic Reader 00 00", "nopix");
        assertTrue(page.log().contains("Cless card connected:\n\tUID: 0102030405060708090A\n\tDescription"));
    }

    @Test
    void otToulouseCardNumberFromItsFirstValidContract() throws Exception {
        String sent = read(PROX_N_ROLL, "tourism");
        assertTrue(sent.startsWith("badgage[http://shop/badge, 0411223344557700, 0800000000042007012,"), sent);
        assertTrue(sent.contains("\"systemType\":\"OT_TOULOUSE\""), sent);
        // a tariff above 999 is capped, whatever its high bit
        assertTrue(read(PROX_N_ROLL, "tourism-tariff").startsWith("badgage[http://shop/badge, 0411223344557700, 0800000000042007999,"));
    }

    @Test
    void otcmPassNumberFromBlock6() throws Exception {
        String sent = read(PROX_N_ROLL, "otcm");
        // The pass number 15403 is read from block 6 of the card.
        assertTrue(sent.startsWith("badgage[http://shop/badge, 0411223344558800, 15403,"), sent);
        assertTrue(sent.contains("\"systemType\":\"OTCM_RTM\""), sent);
    }

    @Test
    void cardOrderFromThePage() throws Exception {
        page.parameters.put("cardOrder", "0,999");
        // With cardOrder 0,999 the same picopass card is sent without its number.
        assertTrue(read(PROX_N_ROLL, new VirtualCard(Path.of("stubs/cards/picopass.card")))
                .startsWith("badgage[http://shop/badge, A1B2C3D4E5F6A7B8, null,"));
        page.parameters.put("cardOrder", "0,1");
        // With cardOrder 0,1 the plain card is refused: no badgage call and a single reader state
        // 3 call.
        assertNull(read(PROX_N_ROLL, "uid10"));
        assertEquals(1, page.count("cardReaderState[3]"));
    }

    @Test
    void bleDeviceOnTheHidSecureChannelIgnoredAgainWithin10Seconds() throws Exception {
        String sent = read("HID OMNIKEY 5127 CK 0", new BleDevice(12345));
        // The UID ends in 3039, which is 12345 in hex, the number the device was built with.
        assertTrue(sent.startsWith("badgage[http://shop/badge, 424C450000003039, 12345, null,"), sent);
        assertTrue(sent.contains("\"systemType\":\"HID_SEOS\""), sent);
        // The same device read again within 10 seconds sends nothing.
        assertNull(read("HID OMNIKEY 5127 CK 0", new BleDevice(12345)));
        // a device that refuses the PACS request gives none, and no error
        assertNull(read("HID OMNIKEY 5127 CK 0", new BleDevice(-1)));
        assertTrue(page.log().contains("PACS answer: null"), page.log());
    }

    /**
     * A BLE device answering the HID secure channel. The channel's base key is absent, so both
     * sides derive the session keys from a key of zeros. A negative number refuses the PACS request.
     */
    static final class BleDevice extends VirtualCard {
        /**
         * Number carried in the PACS reply; a negative one makes the device refuse.
         */
        private final int number;
        /**
         * uid and challenge go out in the first handshake reply, and the first two challenge bytes
         * also feed each session key.
         */
        private final byte[] uid = {1, 2, 3, 4, 5, 6, 7, 8};
        private final byte[] challenge = {9, 10, 11, 12, 13, 14, 15, 16};
        /**
         * Set at the first handshake command and used by the later replies, so the commands must
         * come in that order.
         */
        private byte[] encKey;
        private byte[] macKey;
        private byte[] cryptKey;

        BleDevice(int number) throws Exception {
            super(Path.of("src/test/resources/cards/ble.card"));
            this.number = number;
        }

        /**
         * Always encrypts, ECB without iv and CBC with it; with NoPadding the data must be a
         * multiple of 16 bytes.
         */
        private static byte[] aes(String mode, byte[] key, byte[] iv, byte[] data) {
            try {
                Cipher c = Cipher.getInstance("AES/" + mode + "/NoPadding");
                if (iv == null) {
                    c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
                } else {
                    c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
                }
                return c.doFinal(data);
            } catch (Exception ex) {
                throw new IllegalStateException(ex);
            }
        }

        private static byte[] concat(byte[]... parts) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (byte[] part : parts) {
                out.writeBytes(part);
            }
            return out.toByteArray();
        }

        /**
         * The result has a's length, so b must be at least as long.
         */
        private static byte[] xor(byte[] a, byte[] b) {
            byte[] r = new byte[a.length];
            for (int i = 0; i < a.length; i++) {
                r[i] = (byte) (a[i] ^ b[i]);
            }
            return r;
        }

        /**
         * A 16-byte block of 1, the type and the first two challenge bytes, then zeros; for type 2
         * it starts 01 02 09 0A and is encrypted in ECB under new byte[16].
         */
        private byte[] key(int type) {
            byte[] data = new byte[16];
            data[0] = 1;
            data[1] = (byte) type;
            data[2] = challenge[0];
            data[3] = challenge[1];
            return aes("ECB", new byte[16], null, data);
        }

        @Override
        public byte[] answer(byte[] cmd) {
            byte[] ok = {(byte) 0x90, 0};
            // 80 followed by fifteen zero bytes, XORed with the response MAC before it is
            // encrypted.
            byte[] block80 = new byte[16];
            block80[0] = (byte) 0x80;
            // Commands are told apart by the upper-case hex prefix of the whole APDU.
            String hex = HexFormat.of().withUpperCase().formatHex(cmd);
            if (hex.startsWith("FF70076B14A112A0")) {
                encKey = key(1);
                macKey = key(2);
                cryptKey = key(0x82);
                // Bytes 17 to 24 of the command and the device challenge make one 16-byte block;
                // the reply after 9D 20 is 8 + 8 + 16 = 32 bytes.
                byte[] cryptogram = aes("ECB", cryptKey, null, concat(Arrays.copyOfRange(cmd, 17, 25), challenge));
                return concat(new byte[] {(byte) 0x9D, 0x20}, uid, challenge, cryptogram, ok);
            } else if (hex.startsWith("FF70076B28A126")) {
                // The reply MAC is one 16-byte AES block, hence the length 10.
                byte[] responseMac = Arrays.copyOfRange(cmd, 29, 45);
                return concat(new byte[] {(byte) 0x9D, 0x10}, aes("ECB", macKey, null, xor(responseMac, block80)), ok);
            } else if (hex.startsWith("FF70076B30") && number < 0) {
                return new byte[] {0x6A, (byte) 0x82};
            } else if (hex.startsWith("FF70076B30")) {
                // PACS: 26-bit Wiegand, parity, facility 42, the number, parity, 6 bits of padding
                int bits = (42 << 17 | number << 1) << 6;
                // Three header bytes, four bytes of bits and the status make 9 bytes.
                byte[] pacs = concat(new byte[] {3, 5, 6}, ByteBuffer.allocate(4).putInt(bits).array(), ok);
                // 80 ends the data, and zeros fill the rest to one 16-byte block.
                byte[] padded = Arrays.copyOf(concat(pacs, new byte[] {(byte) 0x80}), 16);
                byte[] commandMac = Arrays.copyOfRange(cmd, cmd.length - 16, cmd.length);
                // The CBC iv is the bitwise complement of the command MAC.
                byte[] iv = commandMac.clone();
                for (int i = 0; i < 16; i++) {
                    iv[i] = (byte) ~iv[i];
                }
                byte[] text = aes("CBC", cryptKey, iv, padded);
                // 16 bytes of ciphertext plus a 16-byte MAC make the 32 bytes announced by 9D 20.
                return concat(new byte[] {(byte) 0x9D, 0x20}, text, aes("ECB", macKey, null, xor(text, commandMac)), ok);
            } else if (hex.startsWith("FF70076B20")) {
                return new byte[] {(byte) 0x9D, 0x02, (byte) 0x90, 0, (byte) 0x90, 0};
            }
            return super.answer(cmd);
        }
    }

    @Test
    void unreadableCardIsLoggedAndNotSent() throws Exception {
        // This card gives no UID, so it ends as unreadable and reaches the page with no badgage
        // call.
        page.parameters.put("retailerIDs", "R2");
        assertNull(read(PROX_N_ROLL, "retail-nouid"));
        assertTrue(page.log().contains("Unable to read the card / NFC mobile"));
    }
}
