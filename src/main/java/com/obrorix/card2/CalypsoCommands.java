package com.obrorix.card2;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

/**
 * ISO 7816-4 commands of Calypso applications: file selection, records, FCI.
 */
public class CalypsoCommands {

    protected CalypsoCommands() {
    }

    /**
     * Selects a file with the given P1 and P2 and counts its records.
     *
     * @param selectCmd the SELECT command of the file
     * @return the number of records, -1 when the file cannot be selected
     */
    public static int selectFile(byte[] selectCmd, byte p1, byte p2, CardChannel channel) {
        byte[] cmd = Arrays.copyOf(selectCmd, selectCmd.length);
        cmd[2] = p1;
        cmd[3] = p2;
        int count = -1;
        try {
            if (channel.transmit(new CommandAPDU(cmd)).getSW() == 0x9000) {
                // records are numbered from 1; the first one that cannot be read ends the count
                count = 0;
                while (count < 255 && readRecord((byte) (count + 1), channel) != null) {
                    count++;
                }
            }
        } catch (CardException ex) {
            count = -1;
        }
        return count;
    }

    /**
     * Reads records 1 to count of the selected file.
     *
     * @return the records end to end, null when none is read
     */
    public static byte[] readRecords(byte count, CardChannel channel) {
        ByteArrayOutputStream records = new ByteArrayOutputStream();
        try {
            byte[] record;
            for (int i = 1; i <= (count & 0xFF) && (record = readRecord((byte) i, channel)) != null; i++) {
                records.write(record, 0, record.length);
            }
        } catch (CardException ex) {
        }
        return records.size() > 0 ? records.toByteArray() : null;
    }

    /**
     * Gets the FCI of the application just selected (GET DATA 00 6F).
     *
     * @return the reply with its status word
     */
    public static byte[] getFci(byte le, CardChannel channel) throws CardException {
        return channel.transmit(new CommandAPDU(new byte[] { 0x00, (byte) 0xCA, 0x00, 0x6F, le })).getBytes();
    }

    /**
     * GET RESPONSE.
     *
     * @return the reply with its status word
     */
    public static byte[] getResponse(byte le, CardChannel channel) throws CardException {
        return channel.transmit(new CommandAPDU(new byte[] { 0x00, (byte) 0xC0, 0x00, 0x00, le })).getBytes();
    }

    private static byte[] readRecord(byte record, CardChannel channel) throws CardException {
        ResponseAPDU rsp = channel.transmit(new CommandAPDU(new byte[] { 0x00, (byte) 0xB2, record, 0x04, 0x00 }));
        return rsp.getSW() == 0x9000 ? rsp.getData() : null;
    }
}
