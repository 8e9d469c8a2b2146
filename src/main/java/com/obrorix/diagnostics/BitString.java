package com.obrorix.diagnostics;

/**
 * A tiny class aimed at helping the diagnostics analysis of a raw data dump.
 * The goal is to manipulate chunks of possibly a non zero number of bits
 * when dealing with raw data.
 *
 */
public final class BitString {

	/**
	 * In memory representation of a chain of "0" or "1" characters.
	 */
	private String bits;

	/**
	 * Prepares memory for the given string.
	 *
	 * @param hexOrBinary 	A string of binary digits "0" or "1", with or without whitespaces.
	 */
    public BitString(String hexOrBinary) {
        bits = hexOrBinary.replace(" ", "");
    }

    /**
     * Builds the bits of the given bytes.
     *
     * @param bytes  The data to append.
     */
    public BitString(byte[] bytes) {
        bits = "";
        appendBytes(bytes);
    }

    /**
     * Appends a sequence of bits of data.
     *
     * @param bytes  The data to append.
     */
    private void appendBytes(byte[] bytes) {
        for (byte b : bytes) {
        		for (int i = 7; i >= 0; i--) {
                bits += (b & (byte) (1 << i)) == (byte) (0) ? "0" : "1";
            }
        }
    }

    /**
	 * Loops from the front searching for the binary pattern.
	 *
	 * @param  fromIndex   The shift at which to start the search.
	 * @param  witness  A sequence of "0" or "1" characters.
	 * @return       0 or more in case of a match, -1 if not found.
	 */
    public final int indexOf(int fromIndex, BitString witness) {
    		int pos = -1;
        for (int i = fromIndex; i <= bits.length() - witness.bits.length(); i++) {
            if (bits.substring(i).startsWith(witness.bits)) {
            		pos = i;
            		break;
            }
        }
        return pos;
    }
    
    public final byte getByte(int index) {
    		return (byte)Integer.parseInt(bits.substring(index, index + 8), 2);
    }
    
    public final byte[] getBytes(int index, int len) {
		byte[] res = new byte[len];
		for(int i = 0; i < len; i++) {
			res[i] = getByte(index + i * 8);
		}
		return res;
	}
    
    /**
     * Returns the bits as an array of bytes.
     *
     * @return       The contained byte array.
     */
    public final byte[] toBytes(boolean prependIfNotMul, boolean truncateIfNotMul) {
    		String padded = bits;
	// Pad left with "0"...
    	if(padded.length() % 8 != 0) {
	    	int n = padded.length() + 8 - padded.length() % 8;
	    	padded = String.format("%" + n + "s", padded).replace(' ', '0');
    	}
		return new BitString(padded).getBytes(0, padded.length() / 8);
    }

    /**
	 * Wraps an internal substring.
	 *
	 * @param  beginIndex   the starting index.
	 * @param  length       the number of bits.
	 * @return              the specified new object.
	 */
    public final BitString substring(int beginIndex, int length) {
    		return new BitString(bits.substring(beginIndex, beginIndex + length));
    }

    /**
	 * Gets the number of bits.
	 *
	 * @return       the sequence length.
	 */
    public final int length() {
        return bits.length();
    }

    /**
	 * Converts the contained string into an array of bytes,
	 * the bits being aligned on the last byte.
	 *
	 * @return       the array of bytes.
	 */
    public final byte[] toByteArray() {
    		byte[] bytes = new byte[bits.length() / 8 + (bits.length() % 8 == 0 ? 0 : 1)];
      	int index = bytes.length - 1;
      	int offset = 0;
    		for (int i = bits.length() - 1; i >= 0; i--) {
    			bytes[index] += bits.charAt(i) == '1' ? (1 << offset) : 0;
    			offset = (offset + 1) % 8;
    			if(offset == 0) {
    				index--;
    			}
    		}
    		return bytes;
    }

    /**
	 * Returns the bits as a string.
	 *
	 * @return       the string representation.
	 */
    @Override
    public final String toString() {
        return bits;
    }


}
