package com.obrorix.jbadger;

import java.util.Arrays;

/**
 * BER-TLV lookup in card replies.
 */
public final class Tlv {

    /**
     * Value of the first element of one level of data with a one-byte tag.
     *
     * @return the value, or null when data is null, the tag is absent or the data runs short
     */
    public static byte[] findTag(byte[] data, byte tag) {
        return findTag(data, new byte[] { tag });
    }

    /**
     * Value of the first element of one level of data with the given tag.
     *
     * @return the value, or null when data is null, the tag is absent or the data runs short
     */
    public static byte[] findTag(byte[] data, byte[] tag) {
        int pos = 0;
        while (data != null && pos < data.length) {
            // tag: more bytes follow a first byte ending in 11111, then while bit 8 is set
            int tagStart = pos;
            if ((data[pos++] & 0x1F) == 0x1F) {
                while (pos < data.length && (data[pos++] & 0x80) != 0) {
                }
            }
            int tagEnd = pos;
            if (pos >= data.length) {
                return null;
            }
            // length: short form, or 81 / 82 followed by one or two bytes
            int len = data[pos++] & 0xFF;
            if (len > 0x80) {
                int count = len & 0x7F;
                len = 0;
                for (int i = 0; i < count; i++) {
                    if (pos >= data.length) {
                        return null;
                    }
                    len = (len << 8) | (data[pos++] & 0xFF);
                }
            }
            if (pos + len > data.length) {
                return null;
            }
            if (Arrays.equals(Arrays.copyOfRange(data, tagStart, tagEnd), tag)) {
                return Arrays.copyOfRange(data, pos, pos + len);
            }
            pos += len;
        }
        return null;
    }
}
