package com.obrorix.spe;

import com.obrorix.diagnostics.CardUtils;
import com.obrorix.diagnostics.LoggerFactory;
import com.obrorix.secu.AESEncoder;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

public class HIDSecureChannel {

    private static final Logger logger = LoggerFactory.getLogger(HIDSecureChannel.class.getName());

    private byte securityLevel = 0;
    private byte[] cryptogram;
    private byte[] hostChallenge;
    private byte[] expectedCardCryptogram;
    private byte[] uid;
    private byte[] cardChallenge;
    private byte[] cardCryptogram;
    private byte[] scbk = new byte[16];
    private byte[] macChain = new byte[16];
    private byte[] sessionEncKey;
    private byte[] sessionMacKey;
    private byte[] cryptogramKey;
    private byte[] responseMac;
    private byte[] sessionKeyMaterial = new byte[32];

    /**
     *
     * @param cardChannel communication
     * @return true if the secure channel was opened
     */
    public final boolean openSecureChannel(CardChannel cardChannel) {
        // Two exchanges, both wrapped in FF 70 07 6B: authentication init (host challenge out,
        // UID, card challenge and cryptogram back), then host cryptogram plus response MAC. Any
        // failure returns false; CardException is logged, not rethrown.
        try {
            byte[] apdu;
            // Authentication initialization - HOST authenticates CARD
            hostChallenge = generateHostChallenge();
            // Payload is 20 bytes (0x14) for an 8-byte challenge; the length byte after 82 follows
            // hostChallenge.length.
            String command = "A112A01080010081"
                           + "01"
                           + CardUtils.byteToHex((byte)0x80)
                           + "82"
                           + CardUtils.byteToHex((byte)hostChallenge.length)
                           + CardUtils.bytesToHex(hostChallenge);

            apdu =   new CommandAPDU(0xFF, 0x70, 0x07, 0x6B, CardUtils.hexToBytes(command), 0)
                    .getBytes();

            ResponseAPDU response;
            // Only SW1 is checked; SW2 is ignored.
            if ((response = cardChannel.transmit(new CommandAPDU(apdu))).getSW1() == 0x90) {
                byte[] authInit = response.getData();

                String cardCryptogramHex = "";
                boolean mutualAuth = false;
                // Without tag 0x9D the method returns false before any key derivation or second
                // exchange.
                if (authInit[0] == (byte)0x9D) {
                    mutualAuth = true;
                    securityLevel = (byte)0x81;
                    // These 32 bytes must later equal uid (8) || cardChallenge (8) || cryptogram
                    // (16).
                    expectedCardCryptogram = Arrays.copyOfRange(authInit, 2, 2 + 32);
                    uid = Arrays.copyOfRange(authInit, 2, 2+8);                                       // skip tag 0x9D and length byte
                    cardChallenge = Arrays.copyOfRange(authInit,
                            2 + uid.length, 2 + uid.length + 8);
                    cardCryptogram = Arrays.copyOfRange(authInit,
                            2 + uid.length + cardChallenge.length,
                            2 + uid.length + cardChallenge.length + 16);
                }
                else {
                    uid = new byte[0];
                    cardChallenge = new byte[0];
                    cardCryptogram = new byte[0];
                }

                String hostCryptogramHex = "";
                if (mutualAuth) {
                    byte[] input = new byte[16];
                    byte[] expected = new byte[32];
                    // Order matters: deriveScbk sets scbk, and deriveSessionKeys needs scbk and
                    // cardChallenge[0..1]. computeCryptogram needs cryptogramKey from that step.
                    deriveScbk(uid);
                    deriveSessionKeys();
                    // host (8) || card (8) fills exactly one AES block, as ECB/NoPadding requires.
                    System.arraycopy(hostChallenge, 0, input, 0, hostChallenge.length);
                    System.arraycopy(cardChallenge, 0, input, hostChallenge.length, cardChallenge.length);

                    cryptogram = computeCryptogram(input);

                    // validate card cryptogram
                    System.arraycopy(uid, 0, expected, 0, uid.length);
                    System.arraycopy(cardChallenge, 0, expected, 8, cardChallenge.length);
                    System.arraycopy(cryptogram, 0, expected, 16, cryptogram.length);
                    if (!Arrays.equals(expected, expectedCardCryptogram)) {
                        return false;
                    }

                    // Host cryptogram uses the reverse order, card || host, so it differs from the
                    // card's.
                    input = new byte[16];
                    byte[] iv = new byte[16];
                    System.arraycopy(cardChallenge, 0, input, 0, cardChallenge.length);
                    System.arraycopy(hostChallenge, 0, input, 8, 8);

                    cryptogram = computeCryptogram(input);

                    Arrays.fill(iv, (byte)0);
                    // responseMac seeds the MAC chain: unwrapResponse and the check of the second
                    // exchange below both start from it.
                    responseMac = computeMac(iv, cryptogram);
                    System.arraycopy(cryptogram, 0, sessionKeyMaterial, 0, 16);
                    System.arraycopy(responseMac, 0, sessionKeyMaterial, 16, 16);

                    hostCryptogramHex = CardUtils.bytesToHex(cryptogram);
                    cardCryptogramHex = CardUtils.bytesToHex(responseMac);
                }

                if (mutualAuth) {
                    // send host cryptogram & response MAC
                    command = "A126A1248010" + hostCryptogramHex
                            + "8110" + cardCryptogramHex;

                    apdu =   new CommandAPDU(0xFF, 0x70, 0x07, 0x6B, CardUtils.hexToBytes(command), 0)
                            .getBytes();
                }
                else {
                    return false;
                }

                if ((response = cardChannel.transmit(new CommandAPDU(apdu))).getSW1() == 0x90) {
                    byte[] auth = response.getData();
                    if (auth[0] == (byte)0x9D) {
                        // The 16 bytes after tag and length become macChain. If they match, they
                        // seed the first wrapCommand IV.
                        System.arraycopy(auth, 2, macChain, 0, 16);
                        // len 0 pads to the single block 80 00..00, so only responseMac (as IV)
                        // and sessionMacKey shape the result.
                        byte[] cbcMac = computeCbcMac(responseMac, new byte[]{0x00}, 0, 0);
                        if (Arrays.equals(macChain, cbcMac)) {
                            return true;
                        } else {
                            // Reset so no chained state survives a failed check.
                            macChain = new byte[16];
                            securityLevel = 0x00;
                        }
                    }
                }
            }
        }
        catch (CardException ex) {
            logger.log(Level.FINE, "initSecureChannel", ex);
        }

        return false;
    }

    /**
     *
     * @param cardChannel communication
     * @return true if OK
     */
    public final boolean terminateSecureChannel(CardChannel cardChannel) {
        try {
            ResponseAPDU response = cardChannel.transmit(new CommandAPDU(buildWrappedApdu("A102A200")));
            byte[] respBytes = response.getBytes();

            // The raw reply must start 9D 02 90 00. It is not unwrapped, so macChain is left as it
            // was.
            return (respBytes[0] == (byte)0x9D &&
                    respBytes[1] == (byte)0x02 &&
                    respBytes[2] == (byte)0x90 &&
                    respBytes[3] == (byte)0x00);
        }
        catch (CardException ex) {
            logger.log(Level.FINE, "terminateSecureChannel", ex);
        }

        return false;
    }

    /**
     *
     * @param cardChannel communication
     * @return decrypted PACS data, or null on error
     */
    public final byte[] getPacs(CardChannel cardChannel) {
        try {
            ResponseAPDU response = cardChannel.transmit(new CommandAPDU(
                    buildWrappedApdu("A013A111800104840C2B0601040181E4380101"
                            + "0204")));
            // a rejected request has no data to unwrap
            if (response.getSW1() != 0x90) {
                return null;
            }
            byte[] data = response.getData();
            // skip tag and length bytes
            byte[] body = new byte[data.length - 2];
            System.arraycopy(data, 2, body, 0, body.length);
            // A bad MAC or padding throws RuntimeException, which is not caught here. Only a short
            // or misaligned body gives null.
            byte[] unwrapped = unwrapResponse(body);

            return unwrapped;
        }
        catch (CardException ex) {
            logger.log(Level.FINE, "getPacs", ex);
        }

        return null;
    }

    /**
     * Needed so derived class can override this method.
     * @return generated host challenge
     */
    protected byte[] generateHostChallenge() {
        byte[] ret = new byte[8];
        new SecureRandom().nextBytes(ret);

        return ret;
    }

    private void deriveScbk(byte[] u) {
        if (u.length != 8) {
            throw new IllegalArgumentException("UID must be 8 bytes long");
        }

        // dcuk = uid || ~uid, e.g. UID byte 0x13 pairs with 0xEC.
        byte[] dcukData = new byte[8];
        for (int i = 0; i < 8; i++) {
            dcukData[i] = (byte)~u[i];
        }

        byte[] dcuk = new byte[16];
        System.arraycopy(u, 0, dcuk, 0, 8);
        System.arraycopy(dcukData, 0, dcuk, 8, 8);

        try {
            scbk = new AESEncoder("AES/ECB/NoPadding", null, AESEncoder.defaultKey).encrypt(dcuk);
        }
        catch (Exception ex) {
            logger.log(Level.SEVERE, "Cannot compute SCBK", ex);
        }
    }

    private void deriveSessionKeys() {
        // Block is 01 | type | cardChallenge[0] | cardChallenge[1] then twelve zeros; only the
        // type byte changes.
        byte[] data = new byte[16];
        data[0] = 0x01;
        data[1] = 0x01;         // enc
        data[2] = cardChallenge[0];
        data[3] = cardChallenge[1];
        try {
            sessionEncKey = new AESEncoder("AES/ECB/NoPadding", null, scbk).encrypt(data);
            data[1] = 0x02;     // mac
            sessionMacKey = new AESEncoder("AES/ECB/NoPadding", null, scbk).encrypt(data);
            data[1] = (byte)0x82;     // crpt
            cryptogramKey = new AESEncoder("AES/ECB/NoPadding", null, scbk).encrypt(data);
        }
        catch (Exception ex) {
            logger.log(Level.SEVERE, "Cannot derive", ex);
        }
    }

    private byte[] computeCryptogram(byte[] input) {
        try {
            byte[] output = new AESEncoder("AES/ECB/NoPadding", null, cryptogramKey).encrypt(input);

            return output;
        }
        catch (Exception ex) {
            logger.log(Level.SEVERE, "Cannot computeCryptogram", ex);
        }

        return null;
    }

    private byte[] computeMac(byte[] iv, byte[] data) {
        return computeCbcMac(iv, data, 0, data.length);
    }

    private byte[] computeCbcMac(byte[] iv, byte[] data, int offset, int len) {
        byte[] paddedMessage = null;
        // Lengths of 0 or not a multiple of 16 are padded. Exact multiples are used as given, with
        // no extra block.
        if (len == 0 || len % 16 != 0) {
            paddedMessage = padMessage(data, offset, len);
            offset = 0;
            len = paddedMessage.length;
        }
        else {
            paddedMessage = data;
        }
        try {
            byte[] macIv;
            // All blocks but the last are CBC-encrypted under sessionEncKey. Their last ciphertext
            // block is the IV for the final block under sessionMacKey. For 32 bytes: block 1 under
            // enc key, block 2 under mac key.
            if (len > 16) {
                byte[] prev = new AESEncoder("AES/CBC/NoPadding", iv, sessionEncKey).encrypt(
                        Arrays.copyOfRange(paddedMessage, offset, offset + len - 16));
                macIv = new byte[16];
                if (prev.length > 0) {
                    System.arraycopy(prev, prev.length - 16, macIv, 0, 16);
                }
            }
            else {
                macIv = iv;
            }

            byte[] mac = new AESEncoder("AES/CBC/NoPadding", macIv, sessionMacKey)
                    .encrypt(Arrays.copyOfRange(paddedMessage, offset + len - 16, offset + len));

            return mac;
        }
        catch (Exception ex) {}

        return null;
    }

    private static byte[] padMessage(byte[] msg, int offset, int length) {
        // Rounds length + 1 up to a multiple of 16, leaving room for the 0x80 marker: 5 -> 16, 15
        // -> 16, 16 -> 32, 0 -> 16.
        int padLength = ((length + 1) + (16 - 1)) & ~(16 - 1);
        byte[] padded = new byte[padLength];
        System.arraycopy(msg, offset, padded, 0, length);
        padded[length] = (byte)0x80;

        return padded;
    }

    private byte[] unwrapResponse(byte[] data) {
        // Body must be whole blocks and hold at least the 16-byte MAC.
        if (data.length % 16 != 0 || data.length < 16) {
            return null;
        }

        byte[] receivedMac = Arrays.copyOfRange(data, data.length - 16, data.length);
        // The MAC chains from responseMac, set by the last wrapCommand, so a reply only verifies
        // against its own command.
        byte[] expectedMac = computeCbcMac(responseMac, data, 0, data.length - 16);

        if (!Arrays.equals(expectedMac, receivedMac)) {
            throw new RuntimeException("Invalid MAC - received = "
                    + CardUtils.bytesToHex(Arrays.copyOfRange(data, data.length - 16, data.length))
                    + " - expected = " + CardUtils.bytesToHex(expectedMac));
        }

        byte[] payload;
        if (data.length > 16) {
            // Decrypt the payload
            byte[] iv = Arrays.copyOf(responseMac, responseMac.length);
            for (int i = 0; i < 16; ++i) {
                // Compound assignment narrows to byte, so each byte is complemented, e.g. 0x13 ->
                // 0xEC.
                iv[i] ^= 0xFFFFFFFF;
            }
            // Decrypt data using cryptogram key and IV with CBC mode and NoPadding
            byte[] ptext;
            try {
                ptext = new AESEncoder("AES/CBC/NoPadding", iv, cryptogramKey).decrypt(
                        Arrays.copyOf(data, data.length - 16));
            }
            catch (Exception ex) {
                logger.log(Level.SEVERE, "", ex);
                return null;
            }

            // Process padding
            int padLen = ptext.length - 1;
            // Strips trailing zero bytes; the last non-zero byte must be the 0x80 marker.
            while (ptext[padLen] == 0) {
                --padLen;
            }
            if (ptext[padLen] == (byte)0x80) {
                payload = Arrays.copyOfRange(ptext, 0, padLen);
            }
            else {
                throw new RuntimeException("Invalid padding!");
            }
        }
        else {
            payload = new byte[0];
        }

        // macChain advances only after MAC and padding both pass.
        macChain = expectedMac;
        return payload;
    }

    private byte[] wrapCommand(byte[] commandApdu) {
        // The whole inner APDU is padded and encrypted, header included.
        byte[] data = padMessage(commandApdu, 0, commandApdu.length);

        // Compute the crypto for encrypted data
        byte[] iv = Arrays.copyOf(macChain, macChain.length);
        for (int i = 0; i < 16; ++i) {
            iv[i] ^= 0xFFFFFFFF;
        }
        // Encrypt data using cryptogram key and IV with CBC mode and NoPadding
        byte[] ctext = null;
        try {
            ctext = new AESEncoder("AES/CBC/NoPadding", iv, cryptogramKey).encrypt(data);
        }
        catch (Exception ex) {
            logger.log(Level.SEVERE, "", ex);
            return null;
        }

        // The MAC over the ciphertext chains from macChain. It becomes the starting IV for
        // checking the reply.
        responseMac =
                computeMac(macChain, ctext);

        // Output is ciphertext || 16-byte MAC. A 10-byte APDU gives 16 + 16 = 32 bytes.
        byte[] result = Arrays.copyOf(ctext, ctext.length + responseMac.length);
        System.arraycopy(responseMac, 0, result, ctext.length, responseMac.length);

        return result;
    }

    private byte[] buildWrappedApdu(String data) {
        String cla = "FF", ins = "70", p1 = "07", p2 = "6B";
        // Lc is one byte, from hex length / 2; "A102A200" gives 04. Above 255 bytes the cast
        // wraps.
        String lcHex = CardUtils.byteToHex((byte)(data.length() / 2));
        byte[] apdu = CardUtils.hexToBytes(
                cla
                + ins
                + p1
                + p2
                + lcHex
                + data
                + "00");
        apdu = wrapCommand(apdu);
        return new CommandAPDU(0xFF, 0x70, 0x07, 0x6B, apdu, 0).getBytes();
    }

    public static void main(String[] args) {
        // The fixed challenge makes the exchange repeatable against the canned replies.
        CardChannel cch = new FakeCardChannel();
        HIDSecureChannel scp;

        boolean b = (scp = new FixedChallengeSecureChannel()).openSecureChannel(cch);
        if (b) {
            System.out.println("Secure channel opened!");
        }
        else {
            System.out.println("Secure channel failed...");
        }
        // Runs even when opening failed, so the wrapped command is built from whatever state
        // remains.
        byte[] pacs = scp.getPacs(cch);
        System.out.println("PACS: " + CardUtils.bytesToHex(pacs));
    }
}
