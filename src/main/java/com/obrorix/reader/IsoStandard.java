/*
 * Lists the contactless standards that PixInfo.getStandard picks from the PIX SS byte, plus
 * NO_INFORMATION and UNKNOWN for a zero or unmapped byte; toString returns each constant's display
 * label rather than its name.
 */
package com.obrorix.reader;

public enum IsoStandard {
    NO_INFORMATION("No information given"),
    UNKNOWN("Unknown"),
    ISO14443_A_1("ISO 14443 A1"),
    ISO14443_A_2("ISO 14443 A2"),
    ISO14443_A_3_4("ISO 14443 A 3 or 4"),
    ISO14443_B_1("ISO 14443 B1"),
    ISO14443_B_2("ISO 14443 B2"),
    ISO14443_B_3_4("ISO 14443 B 3 or 4"),
    ISO_CODE1("ISO 14443 B 3 or 4"),
    ISO15693("ISO 14443 B 3 or 4");
    
    private String label = "";
    
    private IsoStandard(String label) {
        this.label = label;
    }
    
    @Override
    public final String toString() {
        return label;
    }
}
