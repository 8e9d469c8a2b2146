package com.obrorix.diagnostics;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.NetworkInterface;
import java.net.URL;
import java.util.Enumeration;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import com.obrorix.reader2.CardReader;

public class CardUtils {
    private static final Logger log = LoggerFactory.getLogger(CardUtils.class.getName());
    /**
     * Null when the resource is absent; findCardDescription then always returns null.
     */
    private static final URL listUrl = CardUtils.class.getResource("/optional/smartcard_list.txt");
    private static char[] ALPHABET = null;
    private static String osName;
    private static String osVersion;
    private static int osMajorVersion;
    private static int osMinorVersion;
    private static String javaVersion;
    private static String hostId = null;

    static {
        if (listUrl == null) {
            log.info("No file for card type descriptions");
        }
        
        // Try immediately to retrieve OS info
        getOsName();
        getOsVersion();
    }

    public static String byteToHex(byte b) {
        // Two uppercase digits; negative bytes print unsigned, e.g. -1 gives "FF".
        return String.format("%02X", b);
    }

    /**
     * Convert an array of bytes to a hexadecimal string representation.
     * 
     * @param value a byte array
     * @return hexadecimal string representation, no separators
     */
    public static String bytesToHex(byte[] value) {
        // Null in gives null out; an empty array gives "".
        String returnValue = null;
        if (value != null) {
            StringBuilder sb = new StringBuilder();
            for (byte b : value) {
                sb.append(byteToHex(b));
            }
            returnValue = sb.toString();
        }
        return returnValue;
    }

    /**
     * Convert a hexadecimal string representation to an array of bytes.
     * 
     * @param value hexadecimal string representation
     * @return a byte array or null
     */
    public static byte[] hexToBytes(String value) {
        byte[] returnValue = null;
        if (value != null) {
            // Odd length or non-hex characters give null, not an exception; an empty string gives
            // an empty array.
            if (value.length() % 2 == 0) {
                returnValue = new byte[value.length() / 2];
                try {
                    for (int i = 0; i < returnValue.length; i++) {
                        // parseShort accepts values up to FF before narrowing to byte; parseByte
                        // would reject 80 to FF. Example: "0AFF" gives {0x0A, (byte)0xFF}.
                        returnValue[i] = (byte) Short.parseShort(value.substring(i << 1, (i << 1) + 2), 16);
                    }
                } catch (NumberFormatException e) {
                    returnValue = null;
                }
            }
        }
        return returnValue;
    }

    /**
     * Encodes the specified byte array into a String using Url/filename-safe Base64 encoding scheme.
     */
    public static String toBase64Url(byte[] data) {

        if (data == null) {
            return null;
        }

        // Initialize base64 alphabet
        if(ALPHABET == null){
            // URL-safe Base64 alphabet, with '-' and '_' in place of '+' and '/'. Built on the
            // first call.
            ALPHABET = new char[64];
            int i=0;
            for (char c = 'A'; c<='Z'; c++) ALPHABET[i++] = c;
            for (char c = 'a'; c<='z'; c++) ALPHABET[i++] = c;
            for (char c = '0'; c<='9'; c++) ALPHABET[i++] = c;
            ALPHABET[i++]='-';
            ALPHABET[i]='_';
        }

        int length = data.length;
        // Count of significant output characters; the rest are '='. For 4 bytes, (16+2)/3 = 6
        // significant of ((4+2)/3)<<2 = 8, so two '='.
        int emptyLength = (((length << 2) + 2) / 3);
        char[] returnValue = new char[((length + 2) / 3) << 2];

        int inputIndex = 0;
        int outputIndex = 0;
        while (inputIndex < length) {
            int i0 = data[inputIndex++] & 0xff;
            // Missing bytes of a short final group count as 0; their output positions become '='.
            int i1 = inputIndex < length ? data[inputIndex++] & 0xff : 0;
            int i2 = inputIndex < length ? data[inputIndex++] & 0xff : 0;
            int o0 = i0 >>> 2;
            int o1 = ((i0 & 3) << 4) | (i1 >>> 4);
            int o2 = ((i1 & 0xf) << 2) | (i2 >>> 6);
            int o3 = i2 & 0x3f;

            returnValue[outputIndex++] = ALPHABET[o0];
            returnValue[outputIndex++] = ALPHABET[o1];
            returnValue[outputIndex] = outputIndex < emptyLength ? ALPHABET[o2] :  '=';
            outputIndex++;
            returnValue[outputIndex] = outputIndex < emptyLength ? ALPHABET[o3] :  '=';
            outputIndex++;
        }
        return new String(returnValue);
    }

    /**
     * Tries to find a unique ID for this host.
     */
    public static String getHostId(CardReader cr) {
        if (hostId == null) {
            byte[] mac = null;
            // Computed once and cached; it stays "JAPPLET" alone when no 6-byte hardware address
            // is found or an exception occurs.
            hostId = "JAPPLET";
            try {
                // Check for the used MAC address, starting with the first found
                Enumeration<NetworkInterface> e = NetworkInterface.getNetworkInterfaces();
                // Stops at the first interface with a 6-byte address, in the order the platform
                // lists them; addresses of other lengths are skipped.
                while (e.hasMoreElements() && (mac == null || mac.length == 0)) {
                    NetworkInterface cur = (NetworkInterface) e.nextElement();
                    // Check that mac is not empty and really points to a mac address
                    if (((mac = cur.getHardwareAddress()) != null) && mac.length == 6) {
                        hostId += "_" + bytesToHex(mac);
                    } else {
                        mac = null;
                    }
                }
            } catch(Exception ex) {
                log.log(Level.INFO, "Unable to find a MAC address", ex);
            }
        }

        if (cr != null) {
            // The reader name is appended on each call and is not part of the cached value.
            return hostId + "_" + cr.getReaderName();
        } else {
            return hostId;
        }
    }

    public static String findCardDescription(byte[] atr) {
        String result = null;
        boolean found = false;
        if (listUrl != null) {
            // Convert ATR "a1 a2 a3 a4 ..." to hex string 
            String atrStr = "";
            for (byte b : atr) {
                // Gives "3B 8F 80 " with a trailing space, removed by trim before matching.
                atrStr += String.format("%02X ", b);
            }
            log.log(Level.FINE, "findCardDescription atr={0}", atrStr);
            try {
                // ATRs shorter than three bytes never match and yield null.
                if (atr.length >= 3) {
                    atrStr = atrStr.trim();
                    // Smart cards pattern
                    String header = String.format("%02X %02X %02X",
                            atr[0], atr[1], atr[2]);
                    // Open file
                    InputStream is = listUrl.openStream();
                    // Use buffered reader to get lines with BufferedReader.readLine()
                    BufferedReader br = new BufferedReader(new InputStreamReader(is));
                    for (String line = br.readLine(); line != null && !found; line = br.readLine()) {
                        if (line.startsWith(header)) {
                            // Check if ATR corresponds to this pattern
                            if (Pattern.matches(line, atrStr)) {
                                log.log(Level.FINE, "Pattern OK: {0}", line);
                                // An empty result means the pattern matched without description
                                // lines; null means nothing matched.
                                result = "";
                                // Read the following lines
                                for (String nextLine = br.readLine(); nextLine != null
                                        && nextLine.startsWith("\t"); nextLine = br.readLine()) {
                                    result += "\n" + nextLine.substring(1);
                                }
                                // Trim leading new line
                                if (result.startsWith("\n")) {
                                    result = result.substring(1);
                                }
                                // Exit the loop
                                found = true;
                            }
                        }
                    }
                    br.close();
                    is.close();
                }
            } catch (Exception ex) {
                log.log(Level.WARNING, "", ex);
            }
        }
        return result;
    }

    /**
     * @return Java version name.
     */
    public static String getJavaVersion() {
        if (javaVersion == null) {
            try {
                javaVersion = System.getProperty("java.version");
            } catch (Exception ex) {
                log.log(Level.SEVERE, "Unable to get Java version", ex);
                javaVersion = "Unknown";
            }
        }

        return javaVersion;
    }

    /**
     * @return OS name.
     */
    public static String getOsName() {
        if (osName == null) {
            try {
                osName = System.getProperty("os.name");
            } catch (Exception ex) {
                log.log(Level.SEVERE, "Unable to get OS name", ex);
                osName = "Unknown";
            }
        }
        return osName;
    }

    /**
     * @return OS version number: "10.9.2" (Mac), "10.0" (Windows)...
     */
    public static String getOsVersion() {
        if (osVersion == null) {
            try {
                osVersion = System.getProperty("os.version");
            } catch (Exception ex) {
                log.log(Level.SEVERE, "Unable to get OS version", ex);
            }

            // Parsed once: "10.9.2" gives major 10, minor 9, and the third part is only checked as
            // a number. "6" sets major 6, then version[1] throws, so minor stays 0. A null
            // osVersion is logged and leaves both at 0.
            if (osMajorVersion == 0) {
                try {
                    String [] version = osVersion.split("\\.");
                    if(version.length >0){
                    	osMajorVersion = Integer.parseInt(version[0]);
                    	osMinorVersion = Integer.parseInt(version[1]);
                    }
                    if (version.length > 2) {
                        Integer.parseInt(version[2]);
                    }
                } catch (Exception ex) {
                    log.log(Level.SEVERE, "Unable to get OS version number", ex);
                }
            }
        }
        return osVersion;
    }

    /**
     * @return OS major version number: "10" for Mac OS X and Windows 10...
     */
    private static int getOsMajorVersion() {
        // Makes sure the version string has been parsed before the major number is read.
        if (osVersion == null) {
            CardUtils.getOsVersion();
        }
        return osMajorVersion;
    }

    /**
     * @return true if the currently used OS is Windows, false otherwise.
     */
    public static boolean isWindows() {
        if (osName != null && osName.contains("Windows")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * @return true if the currently used OS is Mac OS, false otherwise.
     */
    public static boolean isMacOs() {
        if (osName != null && osName.contains("Mac OS")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Set Mac OS property for new PC/SC API.
     *
     */
    public static boolean configureMacPcsc() {
        // Check for Mac OS X Version
        if (isMacOs()) {
            // Major above 10 passes; for major 10 the minor must be at least 16. Major 0
            // (unparsed) returns false.
            if (getOsMajorVersion() <= 10) {
                if (getOsMajorVersion() != 10) {
                    return false;
                }
                if (osVersion == null) {
                    CardUtils.getOsVersion();
                }
                if (osMinorVersion < 16) {
                    return false;
                }
            }
            // The PC/SC provider reads this property when it initializes, so it has to be set
            // before that.
            System.setProperty("sun.security.smartcardio.library", "/System/Library/Frameworks/PCSC.framework/Versions/Current/PCSC");
            return true;
        }
        return false;
    }
}
