package com.obrorix.spe;

import com.obrorix.diagnostics.CardUtils;

import java.nio.ByteBuffer;

import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

/**
 * Replies are chosen by hex prefix of the whole command: header FF70076B, Lc, then the start of
 * the data.
 */
final class FakeCardChannel extends CardChannel {

    @Override
    public final Card getCard() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public final int getChannelNumber() {
        return 0;
    }

    @Override
    public final ResponseAPDU transmit(CommandAPDU command) {
        System.out.println(" >> " + CardUtils.bytesToHex(command.getBytes()));

        ResponseAPDU rapdu;
        // Lc 0x14 matches the 20-byte authentication init payload.
        if (CardUtils.bytesToHex(command.getBytes()).startsWith("FF70076B14A112A0")) {
            rapdu = new ResponseAPDU(CardUtils.hexToBytes(
                    "9D2013512565E50F1F1900A122A7A483C03F66FBCDA1874687AC11" +
                    "8F66A69C3AE6679000"));
        }
        else if (CardUtils.bytesToHex(command.getBytes()).startsWith("FF70076B28A126")) {
            rapdu = new ResponseAPDU(CardUtils.hexToBytes(
                    "9D1013E90C9ADEBC7750D59B4C563F58587D9000"));
        }
        else if (CardUtils.bytesToHex(command.getBytes()).startsWith("FF70076B300831")) {
            rapdu = new ResponseAPDU(CardUtils.hexToBytes(
                    "9D205E60462993C8833634DA214159C12323885E625EC227F178AAF62859FD0C09779000"));
        }
        else {
            // Any other command gets status 63 00, which fails the SW1 == 0x90 checks.
            rapdu = new ResponseAPDU(new byte[]{ (byte)0x63, (byte)0x00 });
        }

        System.out.println(" << " + CardUtils.bytesToHex(rapdu.getBytes()));

        return rapdu;
    }

    @Override
    public final int transmit(ByteBuffer commandBuffer, ByteBuffer responseBuffer) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public final void close() {
    }
}
